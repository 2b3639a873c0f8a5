package app.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import core.data.model.customer.Customer;
import core.kds.model.DateRangeTextFilter;

/** The error map of ModelValidator, as the customer route and the list filters use it. */
class ModelValidatorTest {

    @Test
    void mapsEachBrokenFieldToItsMessage() throws Exception {
        // the customer route's model: no name, a CPF and a CNPJ with wrong check digits, a nested contact's bad e-mail
        Customer customer = new Customer().fromJson2(new JSONObject().put("unique_id", "c-1").put("cpf", "529.982.247-26")
                .put("cnpj", "11222333000180").put("contacts", new org.json.JSONArray().put(new JSONObject().put("email", "sem-arroba")))
                .toString());
        ModelValidator validator = new ModelValidator();
        assertFalse(validator.validate(customer));
        JSONObject errors = validator.getErrors();
        assertEquals("O campo Nome é obrigatorio", errors.getJSONArray("Nome").getString(0));
        assertEquals("O campo cpf nao contem um CPF valido", errors.getJSONArray("cpf").getString(0));
        assertTrue(errors.has("cnpj"));
        assertTrue(errors.has("contatos.0.e-mail"), errors.toString());
        assertEquals(4, errors.length(), errors.toString());

        // a list filter's text over its 191 characters
        ModelValidator filterValidator = new ModelValidator();
        assertFalse(filterValidator.validate(new DateRangeTextFilter().fromJson2(new JSONObject().put("text", "a".repeat(192)).toString())));
        assertEquals("O campo text deve ser menor ou igual a 191 caracteres.", filterValidator.getErrors().getJSONArray("text").getString(0));

        // the same customer made right passes
        customer.setName("Maria");
        customer.setCpf("52998224725");
        customer.setCnpj("11222333000181");
        customer.getContacts().get(0).setEmail("maria@example.com");
        assertTrue(new ModelValidator().validate(customer));
    }
}
