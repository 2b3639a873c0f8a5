/*
 * Builds an IcmsConfig and its related group objects from one JSON object that holds an "id", a
 * "properties" object and an optional "relationships" object. Gson calls deserialize, which passes
 * the element straight to parseIcms. parseIcms first copies the scalar properties. Then, only if
 * relationships are present, it builds each single related group from its "data" object and
 * appends each entry of the array-valued relationships to the matching list on the result. The st
 * and determinacao-bc groups have their own relationships one level deeper, which attach their
 * modality objects. Nothing is kept between calls: each call builds and returns a new result.
 */
package core.deserializers2;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import core.d.c.h.icms.BcModality;
import core.d.c.h.icms.BcStModality;
import core.d.c.h.icms.DefaultUfGroup;
import core.d.c.h.icms.FcpGroup;
import core.d.c.h.icms.InterstateGroup;
import core.d.c.h.icms.InterstateStGroup;
import core.d.c.h.icms.TributaryGroup;

import java.lang.reflect.Type;

/**
 * Implements the raw JsonDeserializer type, so deserialize is declared to return Object, although
 * each call actually hands back an IcmsConfig.
 */
public class IcmsDeserializer implements JsonDeserializer {	
	/**
	 * Takes no part in Gson's type dispatch and can be called directly when a typed IcmsConfig
	 * result is wanted.
	 */
	public core.d.c.h.icms.IcmsConfig parseIcms(JsonElement element, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = element.getAsJsonObject();
		// The element must be a JSON object, or getAsJsonObject throws IllegalStateException.
		// "properties" must also be an object. Keys that are read without a has() check must be
		// present: get returns null for an absent key, and the following isJsonNull or getAsInt
		// call then throws NullPointerException.
		JsonObject properties = jsonObject.getAsJsonObject("properties");
		
		core.d.c.h.icms.IcmsConfig result = new core.d.c.h.icms.IcmsConfig();
			
			// Gson's getAsInt accepts a JSON number or a numeric string. A fractional number is
			// cut down to its integer part, so 7.9 becomes 7.
			result.setConfigId     (jsonObject.get("id").getAsInt());
			result.setConfigName   (properties.get("name").getAsString());
			// JSON null becomes Java null rather than 0. For example, "percent_icms": null gives
			// null, while "percent_icms": 18 gives 18.0.
			result.setPercentIcms  (properties.get("percent_icms").isJsonNull() ? null : properties.get("percent_icms").getAsDouble());
			result.setPercentCredSn(properties.get("percent_cred_sn").isJsonNull() ? null : properties.get("percent_cred_sn").getAsDouble());
			result.setAdditionalInfo(properties.get("additional_info").isJsonNull() ? null : properties.get("additional_info").getAsString());
			// Flags treat JSON null as false: null gives false, true gives true, and false gives
			// false. The && short-circuit keeps getAsBoolean from being called on a JsonNull,
			// which would throw.
			result.setExemptInState(!properties.get("flg_isento_no_estado").isJsonNull() && properties.get("flg_isento_no_estado").getAsBoolean());
			result.setDefaultFlag(!properties.get("flg_default").isJsonNull() && properties.get("flg_default").getAsBoolean());
			result.setInterstatePartition(!properties.get("flg_partilha_interestadual").isJsonNull() && properties.get("flg_partilha_interestadual").getAsBoolean());
			result.setNfeServiceTax(!properties.get("flg_nfe_service_tax").isJsonNull() && properties.get("flg_nfe_service_tax").getAsBoolean());
			result.setInterstateSt(!properties.get("flg_st_interestadual").isJsonNull() && properties.get("flg_st_interestadual").getAsBoolean());
			// These last three keys are optional because has() is checked first. An absent key and
			// an explicit null both give null.
			result.setIcmsExemptionReason(!properties.has("mot_des_icms") || properties.get("mot_des_icms").isJsonNull() ? null : properties.get("mot_des_icms").getAsString());
			result.setPercentIcmsUf(!properties.has("percent_icms_uf") || properties.get("percent_icms_uf").isJsonNull() ? null : properties.get("percent_icms_uf").getAsDouble());
			result.setDeletedAt(!properties.has("deleted_at") || properties.get("deleted_at").isJsonNull() ? null : properties.get("deleted_at").getAsString());
			
			// Without a relationships key, the result carries only the scalar fields. No group
			// setter or list is touched.
			if (!jsonObject.has("relationships")) return result;
			JsonObject relationships = jsonObject.get("relationships").getAsJsonObject();
			
			// Each single-valued relationship expects "data" to be an object holding an "id" and a
			// "properties" object. A null or array "data" makes getAsJsonObject throw.
			if (relationships.has("icms-group-tributario")) {

				JsonObject data = relationships.getAsJsonObject("icms-group-tributario").getAsJsonObject("data");
				JsonObject props = data.getAsJsonObject("properties");
				
				TributaryGroup tributaryGroup = new TributaryGroup();
				
					tributaryGroup.setGroupId(data.get("id").getAsInt());
					tributaryGroup.setCode(props.get("code").isJsonNull() ? null : props.get("code").getAsString());
					tributaryGroup.setSimplesNacional(!props.get("flg_simples_nacional").isJsonNull() && props.get("flg_simples_nacional").getAsBoolean());
					// deleted_at has three outcomes. If the key is absent, the setter is not
					// called. An explicit null sets null, and a string sets that string.
					if (props.has("deleted_at")) tributaryGroup.setDeletedAt(props.get("deleted_at").isJsonNull() ? null : props.get("deleted_at").getAsString());
				
				result.setTributaryGroup(tributaryGroup);
			}
			
			if (relationships.has("icms-group-st")) {
				JsonObject data = relationships.getAsJsonObject("icms-group-st").getAsJsonObject("data");
				JsonObject props = data.getAsJsonObject("properties");
				
				core.d.c.h.icms.StGroup stGroup = new core.d.c.h.icms.StGroup();
				
					stGroup.setGroupId(data.get("id").getAsInt());
					stGroup.setPercentReducaoBcSt(props.get("percent_reducao_bcst").isJsonNull() ? null : props.get("percent_reducao_bcst").getAsDouble());
					stGroup.setPercentIcmsSt(props.get("percent_icms_st").isJsonNull() ? null : props.get("percent_icms_st").getAsDouble());
					stGroup.setPercentMva(props.get("percent_mva").isJsonNull() ? null : props.get("percent_mva").getAsDouble());
					stGroup.setInternalRedAliquota(props.get("aliquota_interna_red_proprio").isJsonNull() ? null : props.get("aliquota_interna_red_proprio").getAsDouble());
					stGroup.setOwnReductionFlag(!props.get("flg_reducao_prop_icmsst").isJsonNull() && props.get("flg_reducao_prop_icmsst").getAsBoolean());
					if (props.has("deleted_at")) stGroup.setDeletedAt(props.get("deleted_at").isJsonNull() ? null : props.get("deleted_at").getAsString());
				
				// The nested relationships object is optional. A group without it is still stored
				// on the result, just with no modality attached.
				if (data.has("relationships"))
				{
					JsonObject dataRelationships = data.getAsJsonObject("relationships");
					
					if (dataRelationships.has("icms-modalidade-bcst")) {
						// The modality uses the same data/properties shape as its parent group,
						// one level deeper.
						JsonObject modalityData = dataRelationships.getAsJsonObject("icms-modalidade-bcst").getAsJsonObject("data");
						JsonObject modalityProps = modalityData.getAsJsonObject("properties");
						
						BcStModality bcStModality = new BcStModality();
						
							bcStModality.setGroupId(modalityData.get("id").getAsInt());
							bcStModality.setCode(modalityProps.get("code").isJsonNull() ? null : modalityProps.get("code").getAsString());
							if (modalityProps.has("deleted_at")) bcStModality.setDeletedAt(modalityProps.get("deleted_at").isJsonNull() ? null : modalityProps.get("deleted_at").getAsString());
						
						stGroup.setBcStModality(bcStModality);
					}
				}
				// The group is attached only after its optional modality has been filled in.
				result.setStGroup(stGroup);
			}
			
			if (relationships.has("icms-group-determinacao-bc")) {
				JsonObject data = relationships.getAsJsonObject("icms-group-determinacao-bc").getAsJsonObject("data");
				JsonObject props = data.getAsJsonObject("properties");
				
				core.d.c.h.icms.BcDeterminationGroup bcDeterminationGroup = new core.d.c.h.icms.BcDeterminationGroup();
				
					// percent_reducao_bc is required and nullable: null becomes Java null, and a
					// number such as 40 becomes 40.0.
					bcDeterminationGroup.setGroupId(data.get("id").getAsInt());
					bcDeterminationGroup.setPercentReducaoBc(props.get("percent_reducao_bc").isJsonNull() ? null : props.get("percent_reducao_bc").getAsDouble());
					if (props.has("deleted_at")) bcDeterminationGroup.setDeletedAt(props.get("deleted_at").isJsonNull() ? null : props.get("deleted_at").getAsString());
				
				if (data.has("relationships"))
				{
					JsonObject dataRelationships = data.getAsJsonObject("relationships");
					
					if (dataRelationships.has("icms-modalidade-bc")) {
						JsonObject modalityData = dataRelationships.getAsJsonObject("icms-modalidade-bc").getAsJsonObject("data");
						JsonObject modalityProps = modalityData.getAsJsonObject("properties");
						
						BcModality bcModality = new BcModality();
							bcModality.setGroupId(modalityData.get("id").getAsInt());
							bcModality.setCode(modalityProps.get("code").isJsonNull() ? null : modalityProps.get("code").getAsString());
							// Unlike the blocks above, an explicit null deleted_at leaves the
							// setter uncalled instead of passing null. BcModality keeps whatever
							// value it held after construction.
							if (modalityProps.has("deleted_at") && !modalityProps.get("deleted_at").isJsonNull()) bcModality.setDeletedAt(modalityProps.get("deleted_at").getAsString());
						
						bcDeterminationGroup.setBcModality(bcModality);
					}
				}
				result.setBcDeterminationGroup(bcDeterminationGroup);
			}
			
			if (relationships.has("icms-group-consumidor-final")) {
				JsonObject data = relationships.getAsJsonObject("icms-group-consumidor-final").getAsJsonObject("data");
				JsonObject props = data.getAsJsonObject("properties");
				
				core.d.c.h.icms.ConsumerFinalGroup consumerFinalGroup = new core.d.c.h.icms.ConsumerFinalGroup();
				
					consumerFinalGroup.setGroupId(data.get("id").getAsInt());
					
					// Here name is optional, unlike the config's own name at the top. A missing or
					// null name leaves the group name unset.
					if (props.has("name") && !props.get("name").isJsonNull()) {
						consumerFinalGroup.setGroupName(props.get("name").getAsString());
					}
					
					if (props.has("deleted_at") && !props.get("deleted_at").isJsonNull()) {
						consumerFinalGroup.setDeletedAt(props.get("deleted_at").getAsString());
					}
				
				result.setConsumerFinalGroup(consumerFinalGroup);
			}
			
			if (relationships.has("icms-groups-interestadual")) {
				// Array-valued relationships expect "data" to be an array of objects. Each element
				// becomes one object, appended in array order. An empty array adds nothing, and
				// repeated ids are kept as separate entries.
				JsonArray data = relationships.getAsJsonObject("icms-groups-interestadual").getAsJsonArray("data");
				data.forEach(item -> {
					JsonObject o = item.getAsJsonObject();
					JsonObject props = o.getAsJsonObject("properties");
					
					InterstateGroup interstateGroup = new InterstateGroup();
					
						interstateGroup.setGroupId(o.get("id").getAsInt());
						interstateGroup.setUf(props.get("uf").isJsonNull() ? null : props.get("uf").getAsString());
						interstateGroup.setAliquota(props.get("aliquota").isJsonNull() ? null : props.get("aliquota").getAsDouble());
						if (props.has("deleted_at") && !props.get("deleted_at").isJsonNull()) interstateGroup.setDeletedAt(props.get("deleted_at").getAsString());
					
					// Appends through the getter, so getInterstateGroups must return a non-null,
					// modifiable list. The lambda can only mutate result, never reassign it,
					// because captured locals must be effectively final.
					result.getInterstateGroups().add(interstateGroup);
					
				});
			}
			
			if (relationships.has("icms-groups-st-interestadual")) {
				JsonArray data = relationships.getAsJsonObject("icms-groups-st-interestadual").getAsJsonArray("data");
				data.forEach(item -> {
					JsonObject o = item.getAsJsonObject();
					JsonObject props = o.getAsJsonObject("properties");
					
					InterstateStGroup interstateStGroup = new InterstateStGroup();
					
						interstateStGroup.setGroupId(o.get("id").getAsInt());
						interstateStGroup.setUf(props.get("uf").isJsonNull() ? null : props.get("uf").getAsString());
						// Each percentage here is required but nullable, and each is converted on
						// its own. For example, "percent_mva": 40 with "percent_mva_sn": null
						// gives 40.0 and null.
						interstateStGroup.setPercentReducao(props.get("percent_reducao").isJsonNull() ? null : props.get("percent_reducao").getAsDouble());
						interstateStGroup.setPercentIcms(props.get("percent_icms").isJsonNull() ? null : props.get("percent_icms").getAsDouble());
						interstateStGroup.setPercentMva(props.get("percent_mva").isJsonNull() ? null : props.get("percent_mva").getAsDouble());
						interstateStGroup.setPercentMvaSn(props.get("percent_mva_sn").isJsonNull() ? null : props.get("percent_mva_sn").getAsDouble());
						if (props.has("deleted_at") && !props.get("deleted_at").isJsonNull()) interstateStGroup.setDeletedAt(props.get("deleted_at").getAsString());
					
					// Entries land in getInterstateStGroups in the order they appear in the JSON
					// array.
					result.getInterstateStGroups().add(interstateStGroup);
					
				});
			}
			
			if (relationships.has("icms-groups-padrao-uf")) {
				JsonArray data = relationships.getAsJsonObject("icms-groups-padrao-uf").getAsJsonArray("data");
				
				// Each element has the same shape as in the interestadual array: required uf and
				// aliquota, plus an optional deleted_at.
				data.forEach(item -> {
					JsonObject o = item.getAsJsonObject();
					JsonObject props = o.getAsJsonObject("properties");
					
					DefaultUfGroup defaultUfGroup = new DefaultUfGroup();
					
						defaultUfGroup.setGroupId(o.get("id").getAsInt());
						defaultUfGroup.setUf(props.get("uf").isJsonNull() ? null : props.get("uf").getAsString());
						defaultUfGroup.setAliquota(props.get("aliquota").isJsonNull() ? null : props.get("aliquota").getAsDouble());
						if (props.has("deleted_at") && !props.get("deleted_at").isJsonNull()) defaultUfGroup.setDeletedAt(props.get("deleted_at").getAsString());
					
					result.getDefaultUfGroups().add(defaultUfGroup);
					
				});
			}
			
			if (relationships.has("icms-groups-fcp")) {
				JsonArray data = relationships.getAsJsonObject("icms-groups-fcp").getAsJsonArray("data");
				
				// Handles each element the same way as the padrao-uf array above, but appends to
				// getFcpGroups.
				data.forEach(item -> {
					JsonObject o = item.getAsJsonObject();
					JsonObject props = o.getAsJsonObject("properties");
					
					FcpGroup fcpGroup = new FcpGroup();
					
						fcpGroup.setGroupId(o.get("id").getAsInt());
						fcpGroup.setUf(props.get("uf").isJsonNull() ? null : props.get("uf").getAsString());
						fcpGroup.setAliquota(props.get("aliquota").isJsonNull() ? null : props.get("aliquota").getAsDouble());
						if (props.has("deleted_at") && !props.get("deleted_at").isJsonNull()) fcpGroup.setDeletedAt(props.get("deleted_at").getAsString());
					
					result.getFcpGroups().add(fcpGroup);
					
				});
			}

		// The same instance is returned whether or not relationships were present; only which
		// groups and lists are populated differs.
		return result;
	}

	/**
	 * Gson invokes this for the type it was registered with. It forwards its three arguments
	 * unchanged to parseIcms.
	 */
	@Override
	public Object deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		return parseIcms(element, type, context);
	}

}
