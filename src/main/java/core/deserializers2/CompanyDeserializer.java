/*
 * Builds a Company from one JSON resource object, reading the scalar settings under "properties"
 * first and then the optional linked records under "relationships". The technical manager,
 * software house, authorized XML documents, certificate and CNAE are built inline. Each element of
 * the three additional-info lists goes to TaskTypeDeserializer, and the four series go to
 * SerieDeserializer. Both are called directly, with a null type and a null context. deserialize is
 * the Gson entry point and only forwards to parseCompany, which returns one populated object
 * without keeping any state between calls.
 */
package core.deserializers2;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.company.Certificate;
import core.company.Cnae;
import core.company.Company;
import core.company.CompanyData;
import core.company.DocumentNumber;
import core.company.Serie;
import core.company.SoftwareHouse;

import java.lang.reflect.Type;

/**
 * It declares no fields, so the same instance can be reused for any number of parse calls.
 */
public class CompanyDeserializer implements JsonDeserializer {

    /**
     * Expects an object with a numeric "id" and a "properties" object. typeOfT and context are
     * accepted but never read here.
     */
    public Company parseCompany(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject companyObject = json.getAsJsonObject();

        // Every key read below through get(...).isJsonNull() must be present, though its value may
        // be JSON null. Gson's get returns null for an absent key, and the following isJsonNull
        // call then throws NullPointerException.
        JsonObject companyProperties = companyObject.getAsJsonObject("properties");

        Company company = new Company();
        // The id comes from the top-level object, not from "properties".
        company.setId(companyObject.get("id").getAsInt());
        company.setRazaoSocial(companyProperties.get("razao_social").isJsonNull() ? null
                : companyProperties.get("razao_social").getAsString());
        company.setNomeFantasia(companyProperties.get("nome_fantasia").isJsonNull() ? null
                : companyProperties.get("nome_fantasia").getAsString());
        company.setCnpj(companyProperties.get("cnpj").isJsonNull() ? null : companyProperties.get("cnpj").getAsString());
        company.setInscricaoEstadual(companyProperties.get("inscricao_estadual").isJsonNull() ? null
                : companyProperties.get("inscricao_estadual").getAsString());
        // A JSON null flag becomes false rather than null, so {"isenta_de_inscr_estadual": null}
        // gives false. Null string and number fields become null instead.
        company.setIsentaDeInscrEstadual(
                companyProperties.get("isenta_de_inscr_estadual").isJsonNull() ? false
                        : companyProperties.get("isenta_de_inscr_estadual").getAsBoolean());
        company.setInscricaoMunicipal(companyProperties.get("inscricao_municipal").isJsonNull() ? null
                : companyProperties.get("inscricao_municipal").getAsString());
        // getAsInt accepts a JSON number or a numeric string, so 3 and "3" both give 3. A
        // non-numeric string throws NumberFormatException.
        company.setIdRegEspecialTributacao(
                companyProperties.get("id_reg_especial_tributacao").isJsonNull() ? null
                        : companyProperties.get("id_reg_especial_tributacao").getAsInt());
        company.setCodigoRegimeTributario(companyProperties.get("codigo_regime_tributario").isJsonNull() ? null
                : companyProperties.get("codigo_regime_tributario").getAsString());
        company.setFoundingDate(companyProperties.get("founding_date").isJsonNull() ? null
                : companyProperties.get("founding_date").getAsString());
        // Read as a double, so a value of 1.25 is stored as 1.25 and a JSON null stays null.
        company.setPercentCredSn(companyProperties.get("percent_cred_sn").isJsonNull() ? null
                : companyProperties.get("percent_cred_sn").getAsDouble());
        company.setQrcodeToken(companyProperties.get("qrcode_token").isJsonNull() ? null
                : companyProperties.get("qrcode_token").getAsString());
        company.setQrcodeIdtoken(companyProperties.get("qrcode_idtoken").isJsonNull() ? null
                : companyProperties.get("qrcode_idtoken").getAsString());

        company.setJustInutilizacao(companyProperties.get("just_inutilizacao").isJsonNull() ? null
                : companyProperties.get("just_inutilizacao").getAsString());
        company.setJustCancelamento(companyProperties.get("just_cancelamento").isJsonNull() ? null
                : companyProperties.get("just_cancelamento").getAsString());
        company.setJustContingencia(companyProperties.get("just_contingencia").isJsonNull() ? null
                : companyProperties.get("just_contingencia").getAsString());
        // The five flags here follow the same rule: JSON null maps to false.
        company.setFlgPermissaoContador(companyProperties.get("flg_permissao_contador").isJsonNull() ? false
                : companyProperties.get("flg_permissao_contador").getAsBoolean());
        company.setFlgServiceTaxProduct(companyProperties.get("flg_service_tax_product").isJsonNull() ? false
                : companyProperties.get("flg_service_tax_product").getAsBoolean());
        company.setFlgAddLot(companyProperties.get("flg_add_lot").isJsonNull() ? false
                : companyProperties.get("flg_add_lot").getAsBoolean());
        company.setFlgAddExpirationDate(companyProperties.get("flg_add_expiration_date").isJsonNull() ? false
                : companyProperties.get("flg_add_expiration_date").getAsBoolean());
        company.setAutomaticSendEmail(companyProperties.get("automatic_send_email").isJsonNull() ? false
                : companyProperties.get("automatic_send_email").getAsBoolean());

        company.setConfProdutoServico(companyProperties.get("conf_produto_servico").isJsonNull() ? null
                : companyProperties.get("conf_produto_servico").getAsString());
        company.setConfNotaFiscal(companyProperties.get("conf_nota_fiscal").isJsonNull() ? null
                : companyProperties.get("conf_nota_fiscal").getAsString());
        company.setConfNfeTpAmb(companyProperties.get("conf_nfe_tpAmb").isJsonNull() ? null
                : companyProperties.get("conf_nfe_tpAmb").getAsString());
        company.setConfNfeBcRateioPis(companyProperties.get("conf_nfe_bc_rateio_pis").isJsonNull() ? false
                : companyProperties.get("conf_nfe_bc_rateio_pis").getAsBoolean());
        company.setConfNfeBcRateioCofins(companyProperties.get("conf_nfe_bc_rateio_cofins").isJsonNull() ? false
                : companyProperties.get("conf_nfe_bc_rateio_cofins").getAsBoolean());

        company.setConfNfeDecimais(companyProperties.get("conf_nfe_decimais").isJsonNull() ? null
                : companyProperties.get("conf_nfe_decimais").getAsString());
        company.setConfNfeIpiIntegraIcmsPadrao(
                companyProperties.get("conf_nfe_ipi_integra_icms_padrao").isJsonNull() ? false
                        : companyProperties.get("conf_nfe_ipi_integra_icms_padrao").getAsBoolean());
        company.setConfNfeIcmsConsumidorFinalPadrao(
                companyProperties.get("conf_nfe_icms_consumidor_final_padrao").isJsonNull() ? false
                        : companyProperties.get("conf_nfe_icms_consumidor_final_padrao").getAsBoolean());

        company.setConfNfeContribuinteIcms(companyProperties.get("conf_nfe_contribuinte_icms").isJsonNull() ? null
                : companyProperties.get("conf_nfe_contribuinte_icms").getAsString());
        company.setConfNfeIndPres(companyProperties.get("conf_nfe_ind_pres").isJsonNull() ? null
                : companyProperties.get("conf_nfe_ind_pres").getAsString());

        // These two flags and the three strings below go through the JsonUtils helpers instead of
        // get(...).isJsonNull(). Their handling of absent or null keys is therefore set by those
        // helpers, not by the rule described above.
        company.setFlgNfeSc(JsonUtils.getBoolean(companyProperties, "flg_nfe_sc"));
        company.setFlgDescontoCondicionado(JsonUtils.getBoolean(companyProperties, "flg_desconto_condicionado"));

        company.setUfPag(JsonUtils.getString(companyProperties, "uf_pag"));
        company.setCnpjPag(JsonUtils.getString(companyProperties, "cnpj_pag"));
        company.setCnpjReceb(JsonUtils.getString(companyProperties, "cnpj_receb"));

        // deleted_at is checked with has() first, so it is optional. When it is absent or JSON
        // null, deletedAt is left unset. Every deleted_at read in these files uses the same
        // pattern.
        if (companyProperties.has("deleted_at") && !companyProperties.get("deleted_at").isJsonNull())
            company.setDeletedAt(companyProperties.get("deleted_at").getAsString());

        // The technical_manager key must exist. A JSON null or any other non-object value skips
        // the block and leaves the technical manager unset. Inside the object, all six keys must
        // be present.
        if (companyProperties.get("technical_manager").isJsonObject()) {
            JsonObject technicalMngnr = companyProperties.getAsJsonObject("technical_manager");
            CompanyData technicalManager = new CompanyData();
            technicalManager
                    .setCnpj(technicalMngnr.get("cnpj").isJsonNull() ? null : technicalMngnr.get("cnpj").getAsString());
            technicalManager
                    .setContact(technicalMngnr.get("contact").isJsonNull() ? null : technicalMngnr.get("contact").getAsString());
            technicalManager
                    .setEmail(technicalMngnr.get("email").isJsonNull() ? null : technicalMngnr.get("email").getAsString());
            technicalManager
                    .setPhone(technicalMngnr.get("phone").isJsonNull() ? null : technicalMngnr.get("phone").getAsString());
            technicalManager
                    .setCsrt(technicalMngnr.get("csrt").isJsonNull() ? null : technicalMngnr.get("csrt").getAsString());
            // The JSON key "id_csrt" fills csrtId.
            technicalManager.setCsrtId(
                    technicalMngnr.get("id_csrt").isJsonNull() ? null : technicalMngnr.get("id_csrt").getAsString());
            company.setTechnicalManager(technicalManager);
        }

        // The sub-keys mix lower case (address, name) with upper case (IM, CNPJ, IE), and they are
        // matched exactly as written.
        JsonObject item = JsonUtils.getJsonObject(companyProperties, "sofware_house");
        if (!FormatUtils.isNull(item)) {
            SoftwareHouse softwareHouse = new SoftwareHouse();
            softwareHouse.setAddress(JsonUtils.getString(item, "address"));
            softwareHouse.setIm(JsonUtils.getString(item, "IM"));
            softwareHouse.setName(JsonUtils.getString(item, "name"));
            softwareHouse.setCnpj(JsonUtils.getString(item, "CNPJ"));
            softwareHouse.setIe(JsonUtils.getString(item, "IE"));
            company.setSoftwareHouse(softwareHouse);
        }

        // When "relationships" is absent or not an object, every linked record below is skipped
        // and only the scalar fields are set.
        if (companyObject.has("relationships") && companyObject.get("relationships").isJsonObject()) {

            JsonObject relationship = companyObject.getAsJsonObject("relationships");

            // has() only tests presence. A present relation must hold an object whose "data" is an
            // array of resources, each with "id" and "properties". A JSON null here makes
            // getAsJsonObject throw ClassCastException.
            if (relationship.has("autorized_xmls")) {
                JsonObject autorizedXmls = relationship.getAsJsonObject("autorized_xmls");
                JsonArray xmlArray = autorizedXmls.getAsJsonArray("data");
                xmlArray.forEach(xmlElement -> {
                    JsonObject xml = xmlElement.getAsJsonObject();
                    JsonObject xmlProperties = xml.getAsJsonObject("properties");
                    DocumentNumber doc = new DocumentNumber();
                    doc.setId(xml.get("id").getAsInt());
                    doc.setNumber(xmlProperties.get("number").isJsonNull() ? null
                            : xmlProperties.get("number").getAsString());
                    doc.setType(xmlProperties.get("type").isJsonNull() ? null
                            : xmlProperties.get("type").getAsString());
                    if (xmlProperties.has("deleted_at") && !xmlProperties.get("deleted_at").isJsonNull())
                        doc.setDeletedAt(xmlProperties.get("deleted_at").getAsString());
                    // Documents are appended in array order to the list the company already holds.
                    // An empty data array adds nothing.
                    company.getAutorizedXmls().add(doc);
                });
            }

            if (relationship.has("additional-info-nfes")) {
                JsonObject additionalInfoNfes = relationship.getAsJsonObject("additional-info-nfes");
                JsonArray taskArray = additionalInfoNfes.getAsJsonArray("data");
                // A new TaskTypeDeserializer is created for each element and called directly. The
                // NF-e, NFC-e and NFS-e lists are filled the same way, each from its own key.
                taskArray.forEach(taskElement -> company.getAdditionalInfoNfes()
                        .add(new TaskTypeDeserializer().parseTaskType(taskElement, null, null)));
            }

            if (relationship.has("additional-info-nfces")) {
                JsonObject additionalInfoNfces = relationship.getAsJsonObject("additional-info-nfces");
                JsonArray taskArray = additionalInfoNfces.getAsJsonArray("data");
                taskArray.forEach(taskElement -> company.getAdditionalInfoNfces()
                        .add(new TaskTypeDeserializer().parseTaskType(taskElement, null, null)));
            }

            if (relationship.has("additional-info-nfses")) {
                JsonObject additionalInfoNfses = relationship.getAsJsonObject("additional-info-nfses");
                JsonArray taskArray = additionalInfoNfses.getAsJsonArray("data");
                taskArray.forEach(taskElement -> company.getAdditionalInfoNfses()
                        .add(new TaskTypeDeserializer().parseTaskType(taskElement, null, null)));
            }

            // The certificate is reached in two JsonUtils lookups, certificate and then data. It
            // is built only when that yields a non-null object; otherwise the company's
            // certificate stays unset.
            JsonObject certificateData = JsonUtils.getJsonObject(JsonUtils.getJsonObject(relationship, "certificate"), "data");
            if (certificateData != null) {
                JsonObject certificateProperties = certificateData.getAsJsonObject("properties");
                Certificate certificate = new Certificate();
                certificate.setId(certificateData.get("id").getAsInt());
                certificate.setContent(certificateProperties.get("content").isJsonNull() ? null
                        : certificateProperties.get("content").getAsString());
                certificate.setPass(
                        certificateProperties.get("pass").isJsonNull() ? null : certificateProperties.get("pass").getAsString());
                // is_valid and expiration_date are optional like deleted_at, while content and
                // pass must be present.
                if (certificateProperties.has("is_valid") && !certificateProperties.get("is_valid").isJsonNull())
                    certificate.setValid(certificateProperties.get("is_valid").getAsBoolean());
                if (certificateProperties.has("expiration_date") && !certificateProperties.get("expiration_date").isJsonNull())
                    certificate.setExpirationDate(certificateProperties.get("expiration_date").getAsString());
                if (certificateProperties.has("deleted_at") && !certificateProperties.get("deleted_at").isJsonNull())
                    certificate.setDeletedAt(certificateProperties.get("deleted_at").getAsString());
                company.setCertificate(certificate);
            }

            if (relationship.has("cnae")) {
                JsonObject cnaeRelationship = relationship.getAsJsonObject("cnae");
                // Unlike the certificate, once the "cnae" key exists its "data" must be an object
                // with "id" and "properties", or a NullPointerException or ClassCastException
                // follows.
                JsonObject cnaeObject = cnaeRelationship.getAsJsonObject("data");
                JsonObject cnaeProperties = cnaeObject.getAsJsonObject("properties");
                Cnae cnae = new Cnae();
                cnae.setId(cnaeObject.get("id").getAsInt());
                cnae.setCode(
                        cnaeProperties.get("code").isJsonNull() ? null : cnaeProperties.get("code").getAsString());
                cnae.setName(
                        cnaeProperties.get("name").isJsonNull() ? null : cnaeProperties.get("name").getAsString());
                if (cnaeProperties.has("deleted_at") && !cnaeProperties.get("deleted_at").isJsonNull())
                    cnae.setDeletedAt(cnaeProperties.get("deleted_at").getAsString());
                company.setCnae(cnae);
            }

            // Each of the four series relations is parsed by a fresh SerieDeserializer. "data" is
            // passed as-is, so it must be a single object, not an array.
            if (relationship.has("serie-nfes")) {
                JsonObject serie = relationship.getAsJsonObject("serie-nfes");
                JsonElement serienfes = serie.get("data");
                Serie serieNfes = new SerieDeserializer().parseSerie(serienfes, null, null);
                company.setSerieNfe(serieNfes);
            }

            if (relationship.has("serie-nfces")) {
                JsonObject serie = relationship.getAsJsonObject("serie-nfces");
                JsonElement serienfces = serie.get("data");
                Serie serieNfce = new SerieDeserializer().parseSerie(serienfces, null, null);
                company.setSerieNfce(serieNfce);
            }

            if (relationship.has("serie-nfses")) {
                JsonObject serie = relationship.getAsJsonObject("serie-nfses");
                JsonElement serienfses = serie.get("data");
                Serie serieNfse = new SerieDeserializer().parseSerie(serienfses, null, null);
                company.setSerieNfse(serieNfse);
            }

            if (relationship.has("serie-davs")) {
                JsonObject serie = relationship.getAsJsonObject("serie-davs");
                JsonElement seriedavs = serie.get("data");
                Serie serieDav = new SerieDeserializer().parseSerie(seriedavs, null, null);
                company.setSerieDav(serieDav);
            }
        }

        return company;
    }

    /**
     * Because JsonDeserializer is used without a type argument, the result is returned as Object.
     * Callers cast it to Company.
     */
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseCompany(json, typeOfT, context);
    }

}
