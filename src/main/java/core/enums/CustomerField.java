/*
 * Pairs each customer attribute constant with a Portuguese label that getLabel returns as written.
 * The constant names are lower snake case except customerBillingSetup, so a valueOf lookup needs
 * that exact spelling, e.g. "zip_code", not "ZIP_CODE".
 */
package core.enums;

public enum CustomerField {
    category_id("id categoria"),
    birthday("data de nascimento"),
    gender("gênero"),
    mytapp_rfid("rfid"),
    observation("observação"),
    trade_name("razão social"),
    company_name("nome da empresa"),

    state_register("inscrição estadual"),
    municipal_register("inscrição municipal"),
    exempt_state_register("isento de inscrição estadual"),
    suframa_register("inscrição suframa"),
    exempt_icms("isento de icms"),
    simples_nacional("simples nacional"),
    founding_date("data de fundação"),
    category("categoria"),
    foreign_document("documento estrangeiro"),
    credit("crédito"),
    source("origem"),
    identificator("Identificador"),
    created_at("data de criação"),
    updated_at("data de atualização"),
    deleted_at("data de exclusão"),
    is_mytapp("cliente tap"),
    addresses("endereços"),
    contacts("contatos"),
    integrations("integrações"),
    customerBillingSetup("configurações de crediário"),

    /**
     * The blank-line grouping has no runtime effect; ordinals still follow declaration order
     * across all groups.
     */
    type("tipo"),
    zip_code("cep"),
    street("rua"),
    number("numero"),
    district("bairro"),
    complement("complemento"),
    id_city("id cidade"),
    city("cidade"),
    state("estado"),
    latitude("latitude"),
    longitude("longitude"),
    email("e-mail"),
    main_phone("telefone comercial"),
    cell_phone("telefone celular"),
    job_title("cargo"),
    name("Nome");

    /**
     * Label casing is kept verbatim: most labels are lower case, but identificator and name start
     * with a capital.
     */
    private final String label;

    CustomerField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
