/*
 * Converts a product JSON object, with properties, relationships and a top-level included array,
 * into a Product for Gson. deserialize hands off to parseProduct. parseProduct first has
 * ProductDeserializer2 fill the base fields, then adds scalar properties, observations and a fresh
 * ProductTax built from the properties object. When relationships is an object, it walks category,
 * additionals, either grids or attributes, print points, components and optionals. Each reference
 * is resolved against included by matching both id and type, falling back to the reference itself,
 * and related entries marked deleted are skipped. It finishes by locating the referenced ICMS,
 * PIS/COFINS and IPI groups in included and parsing them with their own deserializers.
 */
package core.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.d.c.h.ibpt.TaxRates;
import core.d.c.h.ibscbs.TaxClassification;
import core.d.c.h.ibscbs.TaxFlags;
import core.d.c.h.icms.IcmsConfig;
import core.d.c.h.ipi.IpiGroup;
import core.d.c.h.piscofins.PisCofinsGroup;
import core.d.c.h.product.ProductTax;
import core.deserializers2.IcmsDeserializer;
import core.deserializers2.IpiDeserializer;
import core.deserializers2.PisCofinsDeserializer;
import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.CatalogItem;
import core.invoice.model.OptionalAttribute;
import core.invoice.model.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Registered as a raw Gson JsonDeserializer, so deserialize returns Object and callers must cast
 * the result; the class has no fields, so one instance can serve repeated calls.
 */
public class ProductDeserializer4 implements JsonDeserializer {

    /**
     * Builds the product in a fixed order: base fields, properties, tax data, then relationships,
     * all of which read the included array captured at the start. Requires a JSON object that
     * holds a properties object; included and relationships may be absent. Without relationships
     * the product is returned with no category, attributes, components, optionals or tax groups
     * attached by this method.
     */
    public Product parseProduct(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonProduct = jsonElement.getAsJsonObject();
        JsonObject properties = jsonProduct.getAsJsonObject("properties");
        // included may be null when absent; every lookup below checks for that and then uses the
        // reference entry itself.
        JsonArray included = jsonProduct.getAsJsonArray("included");


        // Fields set below overwrite any value this call gave to the same field, since they are
        // written afterwards on the returned object.
        Product product = new ProductDeserializer2<Product>(new Product()).parseProduct(jsonElement, type, context);

        // Each optional scalar is copied only when present and not JSON null, so a missing key
        // leaves the value the product already holds instead of resetting it.
        if (properties.has("flg_service") && !properties.get("flg_service").isJsonNull()) {
            product.setFlgService(properties.get("flg_service").getAsBoolean());
        }
        if (properties.has("type_barcode_balance") && !properties.get("type_barcode_balance").isJsonNull()) {
            // getAsInt throws on a non-numeric string, so one malformed number aborts the whole
            // parse.
            product.setTypeBarcodeBalance(properties.get("type_barcode_balance").getAsInt());
        }
        if (properties.has("composition_type") && !properties.get("composition_type").isJsonNull()) {
            product.setCompositionType(properties.get("composition_type").getAsInt());
        }
        // Weights are read as doubles; an integer such as 2 in the JSON becomes 2.0.
        if (properties.has("net_weight") && !properties.get("net_weight").isJsonNull()) {
            product.setNetWeight(properties.get("net_weight").getAsDouble());
        }
        if (properties.has("gross_weight") && !properties.get("gross_weight").isJsonNull()) {
            product.setGrossWeight(properties.get("gross_weight").getAsDouble());
        }
        if (properties.has("print_label") && !properties.get("print_label").isJsonNull()) {
            product.setPrintLabel(properties.get("print_label").getAsBoolean());
        }
        // Validity amount and unit are copied independently, so either can be set without the
        // other.
        if (properties.has("validity_amount") && !properties.get("validity_amount").isJsonNull()) {
            product.setValidityAmount(properties.get("validity_amount").getAsInt());
        }
        if (properties.has("validity_unit") && !properties.get("validity_unit").isJsonNull()) {
            product.setValidityUnit(properties.get("validity_unit").getAsString());
        }
        // Observations are appended as strings to the product's existing list; when getJsonArray
        // returns null nothing is added.
        JsonArray jsonObservationsArray = JsonUtils.getJsonArray(properties, "observations");
        if (jsonObservationsArray != null) {
            jsonObservationsArray.forEach(observationElement -> product.getObservations().add(observationElement.getAsString()));
        }
        // A new ProductTax is attached before any tax field is written; every later tax setter,
        // including IBPT, IBS/CBS and the tax group lookups, writes into this instance.
        product.setProductInvoice(new ProductTax());
        // Unlike the guarded blocks above, these ternaries always write, storing null when the key
        // is missing or JSON null.
        product.getProductInvoice().setNcm(properties.has("ncm") && !properties.get("ncm").isJsonNull() ? properties.get("ncm").getAsString() : null);
        product.getProductInvoice().setCfop(properties.has("cfop") && !properties.get("cfop").isJsonNull() ? properties.get("cfop").getAsString() : null);
        product.getProductInvoice().setIcmsOrigin(properties.has("icms_origem_mercadoria") && !properties.get("icms_origem_mercadoria").isJsonNull() ? properties.get("icms_origem_mercadoria").getAsString() : null);
        // Because one branch is null, the ternary's type is the boxed Double, so a missing
        // percentage reaches the setter as null rather than 0.
        product.getProductInvoice().setPercentFcpstRet(properties.has("percent_fcpst_ret") && !properties.get("percent_fcpst_ret").isJsonNull() ? properties.get("percent_fcpst_ret").getAsDouble() : null);
        product.getProductInvoice().setPercentFcpst(properties.has("percent_fcpst") && !properties.get("percent_fcpst").isJsonNull() ? properties.get("percent_fcpst").getAsDouble() : null);
        product.getProductInvoice().setPercentFcp(properties.has("percent_fcp") && !properties.get("percent_fcp").isJsonNull() ? properties.get("percent_fcp").getAsDouble() : null);
        product.getProductInvoice().setCest(properties.has("cest") && !properties.get("cest").isJsonNull() ? properties.get("cest").getAsString() : null);
        product.getProductInvoice().setCbenef(properties.has("cbenef") && !properties.get("cbenef").isJsonNull() ? properties.get("cbenef").getAsString() : null);

        // These fields use JsonUtils.getString instead of the inline has and isJsonNull checks
        // used just above.
        product.getProductInvoice().setNfeScIat(JsonUtils.getString(properties, "nfe_sc_iat"));
        product.getProductInvoice().setNfeScIppt(JsonUtils.getString(properties, "nfe_sc_ippt"));
        product.getProductInvoice().setNfeScSituacaoTributaria(JsonUtils.getString(properties, "nfe_sc_situacao_tributaria"));
        product.getProductInvoice().setNfeScTotalizador(JsonUtils.getString(properties, "nfe_sc_totalizador"));
        product.getProductInvoice().setCodeProductAnp(JsonUtils.getString(properties, "code_product_anp"));
        product.getProductInvoice().setDescriptionAnp(JsonUtils.getString(properties, "description_anp"));
        product.getProductInvoice().setUfCons(JsonUtils.getString(properties, "uf_cons"));

        // The product's own deleted_at is only stored; it does not stop parsing. Filtering on
        // deletion applies only to related entries below.
        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull()) {
            product.setDeletedAt(properties.get("deleted_at").getAsString());
        }

        // IBPT rates are read only when the ibpt object exists; inside it the six rate, key and
        // version keys are read with get and no has check, so each must be present, with JSON null
        // becoming a null field.
        if (properties.has("ibpt") && !properties.get("ibpt").isJsonNull()) {
            JsonObject ibpt = properties.getAsJsonObject("ibpt");

            TaxRates taxRates = new TaxRates();

            // Rate keys must be numeric when non-null, while key and version are read as text.
            taxRates.setFederalImportTax(ibpt.get("importadosfederal").isJsonNull() ? null : ibpt.get("importadosfederal").getAsDouble());
            taxRates.setKey(ibpt.get("chave").isJsonNull() ? null : ibpt.get("chave").getAsString());
            taxRates.setMunicipalTax(ibpt.get("municipal").isJsonNull() ? null : ibpt.get("municipal").getAsDouble());
            taxRates.setStateTax(ibpt.get("estadual").isJsonNull() ? null : ibpt.get("estadual").getAsDouble());
            taxRates.setNationalFederalTax(ibpt.get("nacionalfederal").isJsonNull() ? null :  ibpt.get("nacionalfederal").getAsDouble());
            taxRates.setVersion(ibpt.get("versao").isJsonNull() ? null : ibpt.get("versao").getAsString());

            // deleted_at is the only optional key inside ibpt and stays unset when absent.
            if( ibpt.has("deleted_at") && !ibpt.get("deleted_at").isJsonNull() ) {
                taxRates.setDeletedAt(ibpt.get("deleted_at").getAsString());
            }

            product.getProductInvoice().setIbpt(taxRates);
        }

        // IBS/CBS values, percentages included, are kept as the strings JsonUtils.getString
        // returns, with no numeric parsing.
        if (properties.has("ibs_cbs") && !properties.get("ibs_cbs").isJsonNull()) {
            JsonObject ibs_cbs = properties.getAsJsonObject("ibs_cbs");
            TaxClassification taxClassification = new TaxClassification();
            taxClassification.setCst(JsonUtils.getString(ibs_cbs, "code_cst"));
            taxClassification.setIbsUf(JsonUtils.getString(ibs_cbs, "p_ibs_uf"));
            taxClassification.setIbsMun(JsonUtils.getString(ibs_cbs, "p_ibs_mun"));
            taxClassification.setCbs(JsonUtils.getString(ibs_cbs, "p_cbs"));
            taxClassification.setClassTrib(JsonUtils.getString(ibs_cbs, "code_class_trib"));
            taxClassification.setDescription(JsonUtils.getString(ibs_cbs, "description"));
            taxClassification.setRedIbs(JsonUtils.getString(ibs_cbs, "p_red_ibs"));
            taxClassification.setRedCbs(JsonUtils.getString(ibs_cbs, "p_red_cbs"));

            // The flags object is optional; without it the classification gets no TaxFlags object
            // at all, rather than one with every flag false.
            JsonObject flags = JsonUtils.getJsonObject(ibs_cbs, "flags");
            if (!FormatUtils.isNull(flags)) {
                TaxFlags taxFlags = new TaxFlags();
                // Each flag is read on its own, so a missing flag does not affect the other two.
                taxFlags.setNfe(JsonUtils.getBoolean(flags, "nfe"));
                taxFlags.setNfce(JsonUtils.getBoolean(flags, "nfce"));
                taxFlags.setNfse(JsonUtils.getBoolean(flags, "nfse"));
                taxClassification.setFlags(taxFlags);
            }

            product.getProductInvoice().setIbsCbs(taxClassification);
        }

        // Everything from here on requires relationships to be a JSON object; any other shape
        // skips all relationship and tax group handling.
        if (jsonProduct.has("relationships") && jsonProduct.get("relationships").isJsonObject()) {
            JsonObject relationships = jsonProduct.get("relationships").getAsJsonObject();
            if (relationships.has("category") && !relationships.get("category").isJsonNull() && relationships.get("category").isJsonObject()) {
                // The category id is taken from the reference's data object; the category itself
                // is not resolved from included.
                JsonObject categoryData = JsonUtils.getJsonObject(relationships.getAsJsonObject("category"), "data");
                if (categoryData != null && categoryData.has("id") && !categoryData.get("id").isJsonNull()) {
                    // Without a non-null id, categoryId is left untouched.
                    product.setCategoryId(categoryData.get("id").getAsString());
                }
            }

            // The additionals list is replaced with a new one before filling, so only entries from
            // this data array remain.
            if (relationships.has("additionals") && relationships.get("additionals").isJsonObject()) {
                JsonArray additionalsData = relationships.getAsJsonObject("additionals").getAsJsonArray("data");
                product.setAdditionals(new ArrayList<>());
                additionalsData.forEach(additionalsElement -> {
                    JsonObject jsonAdditionals = additionalsElement.getAsJsonObject();
                    JsonObject additionalsProperties = jsonAdditionals.getAsJsonObject("properties");
                    // A reference with any non-null deleted_at is dropped before the included
                    // lookup.
                    String deletedAt = JsonUtils.getString(additionalsProperties, "deleted_at");
                    if(deletedAt != null){
                        return;
                    }
                    JsonElement additionalsIncluded = null;
                    // id and type are both required on the reference; matching on both keeps an
                    // included entry of another type with the same id from being picked.
                    String idTarget = jsonAdditionals.get("id").getAsString();
                    String typeTarget = jsonAdditionals.get("type").getAsString();
                    if (included != null) {
                        for (JsonElement element : included) {
                            JsonObject jsonInclude = element.getAsJsonObject();
                            if (idTarget.equals(jsonInclude.get("id").getAsString()) && typeTarget.equals(jsonInclude.get("type").getAsString())) {
                                additionalsIncluded = element;
                                break;
                            }
                        }
                    }
                    // The matched included entry, or the reference when none matched, is parsed by
                    // ProductDeserializer2 for product-like fields. The id is then forced to the
                    // reference id, and unitary_value, amount and max come from the reference's
                    // properties, not from the included entry.
                    Additional additional = new ProductDeserializer2<Additional>(new Additional()).parseProduct(additionalsIncluded == null ? jsonAdditionals : additionalsIncluded, type, context);
                    additional.setId(idTarget);
                    if (additionalsProperties.has("unitary_value") && !additionalsProperties.get("unitary_value").isJsonNull()) {
                        additional.setUnitaryValue(additionalsProperties.get("unitary_value").getAsString());
                    }
                    if (additionalsProperties.has("amount") && !additionalsProperties.get("amount").isJsonNull()) {
                        additional.setAmount(additionalsProperties.get("amount").getAsString());
                    }
                    // max is parsed as a double, while unitary_value and amount are kept as text.
                    if(additionalsProperties.has("max") && !additionalsProperties.get("max").isJsonNull()){
                        additional.setMax(additionalsProperties.get("max").getAsDouble());
                    }
                    if (additionalsProperties.has("deleted_at") && !additionalsProperties.get("deleted_at").isJsonNull()) {
                        additional.setDeletedAt(additionalsProperties.get("deleted_at").getAsString());
                    }
                    product.getAdditionals().add(additional);
                });
            }

            // Grids take precedence: when a grids object exists the attributes relationship is
            // ignored and the product gets one synthetic attribute holding every grid option.
            JsonObject grids = JsonUtils.getJsonObject(relationships, "grids");
            if (!FormatUtils.isNull(grids)) {
                product.setAttributes(new ArrayList<>());

                // data may be an array or a single object; when no array is found the object is
                // wrapped in a one-element array so a single loop handles both shapes.
                JsonArray jsonGridOptions = JsonUtils.getJsonArray(grids, "data");
                if (FormatUtils.isNull(jsonGridOptions)) {
                    jsonGridOptions = new JsonArray();
                    jsonGridOptions.add(JsonUtils.getJsonObject(grids, "data"));
                }

                // The synthetic attribute reuses the product id as its own id and product id, and
                // gets a fixed name, proportional charge, and a minimum and maximum of 1.
                Attribute attribute = new Attribute();
                // The attribute is added to the product before its options exist; options are
                // appended to it in place by the loop below.
                product.getAttributes().add(attribute);

                attribute.setId(product.getId());
                attribute.setProductId(product.getId());
                attribute.setName("Variações");
                attribute.setCharge("PROPORTIONAL");
                attribute.setMin(1D);
                attribute.setMax(1D);

                jsonGridOptions.forEach(gridOptionJsonElement -> {
                    // Null entries in data are skipped.
                    if (FormatUtils.isNull(gridOptionJsonElement)) {
                        return;
                    }

                    JsonObject gridOptionJsonObject = gridOptionJsonElement.getAsJsonObject();
                    JsonObject attributeOptionJsonProperties = JsonUtils.getJsonObject(gridOptionJsonObject, "properties");
                    JsonObject attributeOptionJsonRelationships = JsonUtils.getJsonObject(gridOptionJsonObject, "relationships");
                    // Missing properties become an empty object so the deleted_at, order and
                    // unitary_value lookups below run against an object.
                    if (FormatUtils.isNull(attributeOptionJsonProperties)) {
                        attributeOptionJsonProperties = new JsonObject();
                    }

                    // Here an entry counts as deleted when deleted_at is non-empty text, as judged
                    // by FormatUtils.isEmptyText.
                    if(!FormatUtils.isEmptyText(JsonUtils.getString(attributeOptionJsonProperties, "deleted_at"))){
                        return;
                    }

                    // An entry without relationships yields no option, even when its properties
                    // are present.
                    if (FormatUtils.isNull(attributeOptionJsonRelationships)) {
                        return;
                    }

                    // The linked grid options are read from options, or from grid-option only when
                    // options is missing.
                    JsonObject gridOptionsJsonObject = JsonUtils.getJsonObject(attributeOptionJsonRelationships, "options");
                    if (gridOptionsJsonObject == null) {
                        gridOptionsJsonObject = JsonUtils.getJsonObject(attributeOptionJsonRelationships, "grid-option");
                    }
                    List<JsonObject> gridOptionJsonPropertiesArray = new ArrayList<>();
                    if (gridOptionsJsonObject != null) {
                        JsonArray gridOptionsJsonArray = gridOptionsJsonObject.getAsJsonArray("data");
                        for (JsonElement gridOptionsJsonElement : gridOptionsJsonArray) {
                            JsonObject gridOptionJsonObject_ = gridOptionsJsonElement.getAsJsonObject();
                            JsonObject gridOptionJsonProperties = gridOptionJsonObject_.getAsJsonObject("properties");
                            // Deleted grid options are left out, so they add nothing to the name
                            // or the code.
                            if(!FormatUtils.isEmptyText(JsonUtils.getString(gridOptionJsonProperties, "deleted_at"))){
                                continue;
                            }
                            gridOptionJsonPropertiesArray.add(gridOptionJsonProperties);
                        }
                    }

                    // The option id is the grid entry's id, while name and code come from its
                    // linked grid options; grid options are always marked available for sale.
                    AttributeOption attributeOption = new AttributeOption();
                    attributeOption.setId(JsonUtils.getString(gridOptionJsonObject, "id"));
                    attributeOption.setAvailableForSale(true);
                    // getIntOrNull lets the order stay null when the grid entry has none.
                    attributeOption.setOrder(JsonUtils.getIntOrNull(attributeOptionJsonProperties, "order"));
                    // Names are joined with a comma and a space, codes with a hyphen, and empty
                    // values are dropped: grid options named Red and Large with codes R and L give
                    // name "Red, Large" and code "R-L"; if Large had no code the code would be
                    // just "R".
                    String name = gridOptionJsonPropertiesArray
                            .stream().map(jsonObject -> JsonUtils.getString(jsonObject, "name"))
                            .filter(text -> !FormatUtils.isEmptyText(text))
                            .collect(Collectors.joining(", "));
                    String code = gridOptionJsonPropertiesArray
                            .stream().map(jsonObject -> JsonUtils.getString(jsonObject, "code"))
                            .filter(text -> !FormatUtils.isEmptyText(text))
                            .collect(Collectors.joining("-"));
                    attributeOption.setName(name);
                    attributeOption.setCode(code);
                    // The price comes from the grid entry's own properties, not from the linked
                    // grid options.
                    attributeOption.setUnitaryValue(JsonUtils.getString(attributeOptionJsonProperties, "unitary_value"));
                    attribute.getOptions().add(attributeOption);
                });
            } else if (relationships.has("attributes") && relationships.get("attributes").isJsonObject()) {
                // The attributes list is replaced before filling, as with additionals.
                JsonArray attributesData = relationships.getAsJsonObject("attributes").getAsJsonArray("data");
                product.setAttributes(new ArrayList<>());
                attributesData.forEach(attributesElement -> {
                    JsonObject jsonAttribute = attributesElement.getAsJsonObject();
                    JsonObject attributesProperties = jsonAttribute.getAsJsonObject("properties");
                    JsonObject attributesRelationships = jsonAttribute.getAsJsonObject("relationships");
                    // An attribute with any non-null deleted_at is skipped along with all of its
                    // options.
                    String deletedAt = JsonUtils.getString(attributesProperties, "deleted_at");
                    if(deletedAt != null){
                        return;
                    }

                    Attribute attribute = new Attribute();
                    // The id is read without a check, so each attribute reference must carry one;
                    // the optional fields below keep the new Attribute's starting values when
                    // missing or JSON null.
                    attribute.setId(jsonAttribute.get("id").getAsString());
                    if (attributesProperties.has("name") && !attributesProperties.get("name").isJsonNull()) {
                        attribute.setName(attributesProperties.get("name").getAsString());
                    }
                    if (attributesProperties.has("code") && !attributesProperties.get("code").isJsonNull()) {
                        attribute.setCode(attributesProperties.get("code").getAsString());
                    }
                    if (attributesProperties.has("charge_from") && !attributesProperties.get("charge_from").isJsonNull()) {
                        // charge_from, min and max are doubles, while stock_consumption and charge
                        // stay text.
                        attribute.setChargeFrom(attributesProperties.get("charge_from").getAsDouble());
                    }
                    if (attributesProperties.has("stock_consumption") && !attributesProperties.get("stock_consumption").isJsonNull()) {
                        attribute.setStockConsumption(attributesProperties.get("stock_consumption").getAsString());
                    }
                    if(attributesProperties.has("min") && !attributesProperties.get("min").isJsonNull()){
                        attribute.setMin(attributesProperties.get("min").getAsDouble());
                    }
                    if (attributesProperties.has("max") && !attributesProperties.get("max").isJsonNull()) {
                        attribute.setMax(attributesProperties.get("max").getAsDouble());
                    }
                    if (attributesProperties.has("charge") && !attributesProperties.get("charge").isJsonNull()) {
                        attribute.setCharge(attributesProperties.get("charge").getAsString());
                    }
                    if(attributesProperties.has("show_photo") && !attributesProperties.get("show_photo").isJsonNull()){
                        attribute.setShowPhoto(attributesProperties.get("show_photo").getAsBoolean());
                    }
                    if(attributesProperties.has("order") && !attributesProperties.get("order").isJsonNull()){
                        attribute.setOrder(attributesProperties.get("order").getAsInt());
                    }
                    if(attributesProperties.has("deleted_at") && !attributesProperties.get("deleted_at").isJsonNull()){
                        attribute.setDeletedAt(attributesProperties.get("deleted_at").getAsString());
                    }

                    // Without relationships, or without options and attribute-options, the
                    // attribute is still added but its options list is not replaced here.
                    if (attributesRelationships != null) {
                        JsonObject optionsObject = JsonUtils.getJsonObject(attributesRelationships, "options");
                        if (optionsObject == null) {
                            optionsObject = JsonUtils.getJsonObject(attributesRelationships, "attribute-options");
                        }
                        if (optionsObject != null) {
                            // A new list is assigned before the loop, so only options that pass
                            // the filters below end up on the attribute.
                            attribute.setOptions(new ArrayList<>());
                            JsonArray optionsData = optionsObject.getAsJsonArray("data");
                            for (JsonElement optionsElement : optionsData) {
                                JsonObject optionJsonAttribute = optionsElement.getAsJsonObject();

                                String idOptionTarget = optionJsonAttribute.get("id").getAsString();
                                String typeOptionTarget = optionJsonAttribute.get("type").getAsString();

                                JsonObject optionsProperties = optionJsonAttribute.getAsJsonObject("properties");
                                // deletedAt is reused from the attribute check; any non-null value
                                // drops this option before its included entry is looked up.
                                deletedAt = JsonUtils.getString(optionsProperties, "deleted_at");
                                if(deletedAt != null){
                                    continue;
                                }

                                JsonObject optionsAttributeJsonElement = null;

                                // Only the matched included entry's properties are kept, and only
                                // its code is used; name, price and order come from the
                                // reference's properties.
                                if (included != null) {
                                    for (JsonElement jsonInclude : included) {
                                        JsonObject jsonIncludeObject = jsonInclude.getAsJsonObject();
                                        if (idOptionTarget.equals(jsonIncludeObject.get("id").getAsString()) && typeOptionTarget.equals(jsonIncludeObject.get("type").getAsString())) {
                                            optionsAttributeJsonElement = jsonInclude.getAsJsonObject().getAsJsonObject("properties");
                                            break;
                                        }
                                    }
                                }

                                AttributeOption attributeOption = new AttributeOption();
                                attributeOption.setId(optionJsonAttribute.get("id").getAsString());
                                if (optionsProperties.has("name") && !optionsProperties.get("name").isJsonNull()) {
                                    attributeOption.setName(optionsProperties.get("name").getAsString());
                                }
                                if (optionsProperties.has("modifies_production_parameters") && !optionsProperties.get("modifies_production_parameters").isJsonNull()) {
                                    attributeOption.setModifiesProductionParameters(optionsProperties.get("modifies_production_parameters").getAsBoolean());
                                }
                                // Without a matching included entry the option gets no code.
                                if(!FormatUtils.isNull(optionsAttributeJsonElement)) {
                                    attributeOption.setCode(JsonUtils.getString(optionsAttributeJsonElement, "code"));
                                }
                                if (optionsProperties.has("unitary_value") && !optionsProperties.get("unitary_value").isJsonNull()) {
                                    attributeOption.setUnitaryValue(optionsProperties.get("unitary_value").getAsString());
                                }
                                if (optionsProperties.has("order") && !optionsProperties.get("order").isJsonNull()) {
                                    // order is read as an int here, unlike min and max on the
                                    // attribute.
                                    attributeOption.setOrder(optionsProperties.get("order").getAsInt());
                                }
                                if (optionsProperties.has("deleted_at") && !optionsProperties.get("deleted_at").isJsonNull()) {
                                    attributeOption.setDeletedAt(optionsProperties.get("deleted_at").getAsString());
                                }

                                // A missing or null available_for_sale counts as available; an
                                // explicit false drops the option, because every add to the
                                // options list comes after this check.
                                Boolean availableForSale = JsonUtils.getBooleanOrNull(optionsProperties, "available_for_sale");
                                attributeOption.setAvailableForSale(FormatUtils.isNull(availableForSale) || availableForSale);
                                if(!attributeOption.getAvailableForSale()) {
                                    continue;
                                }

                                // An option with a relationships object may carry components, read
                                // from components or else from removed-components; with neither it
                                // is added as it stands.
                                if (optionsElement.getAsJsonObject().has("relationships") && optionsElement.getAsJsonObject().get("relationships").isJsonObject()) {
                                    JsonObject relationshipsAttributeOptions = optionsElement.getAsJsonObject().getAsJsonObject("relationships");

                                    JsonObject componentsObject = JsonUtils.getJsonObject(relationshipsAttributeOptions, "components");
                                    if (componentsObject == null) {
                                        componentsObject = JsonUtils.getJsonObject(relationshipsAttributeOptions, "removed-components");
                                    }

                                    if (componentsObject == null) {
                                        attribute.getOptions().add(attributeOption);
                                        continue;
                                    }

                                    JsonArray optionComponentsData = componentsObject.getAsJsonArray("data");

                                    // Each non-deleted component is parsed through
                                    // ProductDeserializer2, preferring its included entry over the
                                    // reference.
                                    for (JsonElement componentsElement : optionComponentsData) {
                                        JsonObject jsonComponent = componentsElement.getAsJsonObject();
                                        JsonObject componentProperties = jsonComponent.getAsJsonObject("properties");
                                        deletedAt = JsonUtils.getString(componentProperties, "deleted_at");
                                        if(deletedAt != null){
                                            continue;
                                        }

                                        JsonElement componentsInclude = null;
                                        String idTarget = jsonComponent.get("id").getAsString();
                                        // The lookup type is fixed to component instead of the
                                        // reference's type, so a reference whose type differs
                                        // still matches an included component with the same id.
                                        String typeTarget = "component";

                                        if (included != null) {
                                            for (JsonElement element : included) {
                                                JsonObject jsonInclude = element.getAsJsonObject();
                                                if (idTarget.equals(jsonInclude.get("id").getAsString()) && typeTarget.equals(jsonInclude.get("type").getAsString())) {
                                                    componentsInclude = element;
                                                    break;
                                                }
                                            }
                                        }

                                        // The component id is forced to the reference id, and
                                        // flg_optional, amount and deleted_at come from the
                                        // reference's properties.
                                        OptionalAttribute optionalAttribute = new ProductDeserializer2<OptionalAttribute>(new OptionalAttribute()).parseProduct(componentsInclude == null ? jsonComponent : componentsInclude, type, context);
                                        optionalAttribute.setId(jsonComponent.get("id").getAsString());
                                        if (componentProperties.has("flg_optional") && !componentProperties.get("flg_optional").isJsonNull()) {
                                            optionalAttribute.setOptional(componentProperties.get("flg_optional").getAsBoolean());
                                        }
                                        if (componentProperties.has("amount") && !componentProperties.get("amount").isJsonNull()) {
                                            optionalAttribute.setAmount(componentProperties.get("amount").getAsString());
                                        }
                                        if(componentProperties.has("deleted_at") && !componentProperties.get("deleted_at").isJsonNull()){
                                            optionalAttribute.setDeletedAt(componentProperties.get("deleted_at").getAsString());
                                        }
                                        // The same OptionalAttribute object goes into both the
                                        // components and the removed components lists, so a change
                                        // made through one list shows in the other.
                                        attributeOption.getComponents().add(optionalAttribute);
                                        attributeOption.getRemovedComponents().add(optionalAttribute);
                                    }
                                    // The option is added after its components are filled, whether
                                    // or not any of them survived the deletion filter.
                                    attribute.getOptions().add(attributeOption);
                                } else {
                                    attribute.getOptions().add(attributeOption);
                                }
                            }
                        }
                    }
                    // Attributes are appended in data order; nothing here sorts them by their
                    // order field.
                    product.getAttributes().add(attribute);
                });
            }

            // print-points is checked only for presence; its value must be an object with a data
            // array. The result is the list of ids of non-deleted print points.
            if (relationships.has("print-points")) {
                JsonArray attributesData = relationships.getAsJsonObject("print-points").getAsJsonArray("data");
                product.setPrintPoints(new ArrayList<>());
                attributesData.forEach(printPointsElement -> {
                    JsonObject jsonAttribute = printPointsElement.getAsJsonObject();
                    JsonObject jsonProperties = jsonAttribute.getAsJsonObject("properties");
                    // Verificar se o objeto foi excluído
                    if(JsonUtils.getString(jsonProperties, "deleted_at") != null){
                        return;
                    }
                    // Only the id is kept for each print point.
                    product.getPrintPoints().add(jsonAttribute.get("id").getAsString());
                });
            }

            // Product-level components come from components, or from removed-components only when
            // components is absent; the two are never merged.
            JsonObject productComponents = JsonUtils.getJsonObject(relationships, "components");
            if (productComponents == null) {
                productComponents = JsonUtils.getJsonObject(relationships, "removed-components");
            }

            if (productComponents != null) {
                (productComponents.getAsJsonArray("data")).forEach(componentsElement -> {
                    JsonObject jsonComponent = componentsElement.getAsJsonObject();
                    JsonObject componentsProperties = jsonComponent.getAsJsonObject("properties");
                    String deletedAt = JsonUtils.getString(componentsProperties, "deleted_at");
                    if(deletedAt != null){
                        return;
                    }

                    JsonElement componentsInclude = null;
                    // Unlike option components, this lookup uses the reference's own type.
                    String idTarget = jsonComponent.get("id").getAsString();
                    String typeTarget = jsonComponent.get("type").getAsString();
                    if (included != null) {
                        for (JsonElement element : included) {
                            JsonObject jsonInclude = element.getAsJsonObject();
                            if (idTarget.equals(jsonInclude.get("id").getAsString()) && typeTarget.equals(jsonInclude.get("type").getAsString())) {
                                componentsInclude = element;
                                break;
                            }
                        }
                    }

                    // Parsed like option components, from the matched included entry or else the
                    // reference, with the id forced to the reference id.
                    OptionalAttribute optionalAttribute = new ProductDeserializer2<OptionalAttribute>(new OptionalAttribute()).parseProduct(componentsInclude == null ? jsonComponent : componentsInclude, type, context);
                    optionalAttribute.setId(idTarget);
                    if (componentsProperties.has("flg_optional") && !componentsProperties.get("flg_optional").isJsonNull()) {
                        optionalAttribute.setOptional(componentsProperties.get("flg_optional").getAsBoolean());
                    }
                    if (componentsProperties.has("amount") && !componentsProperties.get("amount").isJsonNull()) {
                        optionalAttribute.setAmount(componentsProperties.get("amount").getAsString());
                    }
                    // Only product-level components read order; option components do not.
                    if (componentsProperties.has("order") && !componentsProperties.get("order").isJsonNull()) {
                        optionalAttribute.setOrder(componentsProperties.get("order").getAsInt());
                    }
                    if (componentsProperties.has("deleted_at") && !componentsProperties.get("deleted_at").isJsonNull()) {
                        optionalAttribute.setDeletedAt(componentsProperties.get("deleted_at").getAsString());
                    }

                    // As with option components, one object goes into both lists. These appends go
                    // to the lists the product already holds, without replacing them first.
                    product.getComponents().add(optionalAttribute);
                    product.getRemovedComponents().add(optionalAttribute);
                });
            }

            // Optionals become CatalogItems built from the JSON text of the included entry, or of
            // the reference when no match exists.
            JsonObject optionalsObject = JsonUtils.getJsonObject(relationships, "optionals");

            if (!FormatUtils.isNull(optionalsObject)) {

                (optionalsObject.getAsJsonArray("data")).forEach(optionalElement -> {
                    JsonObject jsonObject = optionalElement.getAsJsonObject();

                    JsonObject optionalDetails = jsonObject.getAsJsonObject("properties");
                    String deletedItem = JsonUtils.getString(optionalDetails, "deleted_at");
                    // Deletion here means non-empty deleted_at, as in the grid checks, rather than
                    // the non-null checks used for additionals and attributes.
                    if (!FormatUtils.isEmptyText(deletedItem)) {
                        return;
                    }

                    JsonElement optionInclude = null;
                    // id and type are read without checks, so each optional reference must carry
                    // both.
                    String idTarget = jsonObject.get("id").getAsString();
                    String typeTarget = jsonObject.get("type").getAsString();
                    if (!FormatUtils.isNull(included)) {
                        for (JsonElement element : included) {
                            JsonObject jsonInclude = element.getAsJsonObject();
                            if (idTarget.equals(jsonInclude.get("id").getAsString()) && typeTarget.equals(jsonInclude.get("type").getAsString())) {
                                optionInclude = element;
                                break;
                            }
                        }
                    }

                    CatalogItem catalogItem = new CatalogItem();
                    // fromJson4 is called on a fresh CatalogItem, and the item it returns is the
                    // one kept.
                    CatalogItem optionIncludeCatalogItem = catalogItem.fromJson4((FormatUtils.isNull(optionInclude) ? jsonObject : optionInclude).toString());
                    // The id is forced to the reference id whatever the parsed JSON held.
                    optionIncludeCatalogItem.setId(idTarget);
                    Integer order = JsonUtils.getIntOrNull(optionalDetails, "order");
                    if (!FormatUtils.isNull(order)) {
                        // Order is zero-padded to nine digits so text sorting follows numeric
                        // order: 42 becomes 000000042 and sorts before 100, which becomes
                        // 000000100. Only non-negative orders of up to nine digits keep that
                        // property.
                        optionIncludeCatalogItem.setNameOrder(String.format("%09d", order));
                    }
                    // The reference's deleted_at fills in only when the parsed item has none of
                    // its own.
                    if (FormatUtils.isEmptyText(optionIncludeCatalogItem.getDeletedAt())) {
                        optionIncludeCatalogItem.setDeletedAt(JsonUtils.getString(optionalDetails, "deleted_at"));
                    }

                    product.getOptionals().add(optionIncludeCatalogItem);
                });
            }

            // Each tax group reference is read from its relationship's data object and stays null
            // when that relationship key is absent.
            JsonObject icmsGroupJsonObject = null;
            if (relationships.has("icms-groups")) {
                icmsGroupJsonObject = JsonUtils.getJsonObject(relationships.getAsJsonObject("icms-groups"), "data");
            }

            JsonObject pisCofinsGroupJsonObject = null;
            if (relationships.has("pis-cofins-groups")) {
                pisCofinsGroupJsonObject = JsonUtils.getJsonObject(relationships.getAsJsonObject("pis-cofins-groups"), "data");
            }

            JsonObject ipiGroupJsonObject = null;
            if (relationships.has("ipi-groups")) {
                ipiGroupJsonObject = JsonUtils.getJsonObject(relationships.getAsJsonObject("ipi-groups"), "data");
            }

            // One pass over included finds the three tax groups by id and type; a group already
            // set is not looked up again, and the loop stops once all three are set.
            if (FormatUtils.isNull(included) == false) {
                // isFirst lets the consumer final redirect below happen at most once per call.
                boolean isFirst = true;
                for (int i = 0; i < included.size(); i++) {
                    JsonElement includeJsonElement = included.get(i);
                    JsonObject includeJsonObject = includeJsonElement.getAsJsonObject();

                    // Group state is re-read from the ProductTax each iteration, so a group set in
                    // an earlier iteration ends its own search.
                    IcmsConfig icmsConfig = product.getProductInvoice().getIcmsGroup();
                    IpiGroup ipiGroup = product.getProductInvoice().getIpiGroup();
                    PisCofinsGroup pisCofinsGroup = product.getProductInvoice().getPisCofinsGroup();
                    if (FormatUtils.isNull(icmsConfig) || FormatUtils.isNull(ipiGroup) || FormatUtils.isNull(pisCofinsGroup)) {
                        String id = JsonUtils.getStringOrEmpty(includeJsonObject, "id");
                        String type_ = JsonUtils.getStringOrEmpty(includeJsonObject, "type");
                        if (FormatUtils.isNull(icmsConfig) && id.equals(JsonUtils.getString(icmsGroupJsonObject, "id")) && type_.equals(JsonUtils.getString(icmsGroupJsonObject, "type"))) {
                            // When the first matched ICMS config has a consumer final group, that
                            // config is discarded: the reference id is rewritten to the consumer
                            // final group id and i becomes -1 so the increment restarts the scan
                            // at 0. Example: a match at index 3 pointing to group 7 restarts from
                            // index 0 looking for id 7 with the same type, and that match is
                            // stored even if it too has a consumer final group.
                            IcmsConfig newIcmsConfig = new IcmsDeserializer().parseIcms(includeJsonElement, type, context);
                            // Na primeira vez que houver grupo de consumidor final, passa a buscar esse grupo e recomeça a varredura
                            if (!FormatUtils.isNull(newIcmsConfig) && !FormatUtils.isNull(newIcmsConfig.getConsumerFinalGroup()) && isFirst) {
                                isFirst = false;
                                // The rewrite is skipped when there is no reference object, but
                                // the restart below still happens.
                                if (!FormatUtils.isNull(icmsGroupJsonObject)) {
                                    icmsGroupJsonObject.addProperty("id", newIcmsConfig.getConsumerFinalGroup().getGroupId());
                                }
                                i = -1;
                                // continue skips the PIS/COFINS and IPI checks for this element,
                                // but the restart revisits it from index 0.
                                continue;
                            }
                            product.getProductInvoice().setIcmsGroup(newIcmsConfig);
                        }
                        if (FormatUtils.isNull(pisCofinsGroup) && id.equals(JsonUtils.getString(pisCofinsGroupJsonObject, "id")) && type_.equals(JsonUtils.getString(pisCofinsGroupJsonObject, "type"))) {
                            // PIS/COFINS and IPI are matched independently, so one element
                            // matching both references sets both groups.
                            product.getProductInvoice().setPisCofinsGroup(new PisCofinsDeserializer().parsePisCofins(includeJsonElement, type, context));
                        }
                        if (FormatUtils.isNull(ipiGroup) && id.equals(JsonUtils.getString(ipiGroupJsonObject, "id")) && type_.equals(JsonUtils.getString(ipiGroupJsonObject, "type"))) {
                            product.getProductInvoice().setIpiGroup(new IpiDeserializer().parseIpi(includeJsonElement, type, context));
                        }
                    } else {
                        // Once all three groups are set, the rest of included is not scanned.
                        break;
                    }
                }
            }
        }
        
        // Returned even when some tax groups stayed null because no included entry matched their
        // reference.
        return product;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseProduct(json, typeOfT, context);
    }
}
