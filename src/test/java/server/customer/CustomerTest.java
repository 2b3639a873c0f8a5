package server.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.model.customer.Customer;
import core.data.mongo.CityRepository;
import core.data.repository.customer.CustomerCategoryRepository;
import core.data.repository.customer.CustomerRepository;
import core.model.City;
import support.Server;

/** Customers as the POS registers, finds and edits them; their categories and the cities of their addresses. */
class CustomerTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    static JSONObject customer(String id, String name) {
        return new JSONObject().put("unique_id", id).put("name", name).put("cpf", "52998224725")
                .put("contacts", new JSONArray().put(new JSONObject().put("email", "maria@example.com").put("main_phone", "11988887777")));
    }

    /** The customer's id in the cloud, once the job queue has uploaded it. */
    static int cloudId(String id) throws Exception {
        for (int i = 0; i < 600 && new CustomerRepository().findById(id).getId() == null; i++) {
            Thread.sleep(200);
        }
        return new CustomerRepository().findById(id).getId();
    }

    @Test
    void registersACustomerUploadsItOnceGetsItsCloudIdAndFindsIt() throws Exception {
        String id = "cli-" + System.nanoTime();
        String name = "Maria " + id;
        Server.Reply reply = Server.call("POST", "private/customer", customer(id, name));
        assertEquals(201, reply.status(), reply.body().toString());
        assertEquals(name, reply.body().getJSONObject("properties").getString("name"));
        assertEquals("52998224725", new CustomerRepository().findById(id).getCpf());
        int cloudId = cloudId(id);
        JSONArray records = Server.cloud("customer");
        List<JSONObject> uploads = IntStream.range(0, records.length()).mapToObj(records::getJSONObject)
                .filter(record -> id.equals(record.optJSONObject("properties", record).optString("unique_id"))).toList();
        assertEquals(1, uploads.size(), uploads.toString());
        assertEquals(cloudId, uploads.get(0).getInt("id"));
        // a change made in the cloud comes back with the partial sync
        Cloud.put("customer/" + cloudId, new JSONObject().put("name", name + " Lima"));
        Cloud.syncUntil(() -> (name + " Lima").equals(new CustomerRepository().findById(id).getName()));

        assertEquals(id, Server.call("GET", "private/customer", new JSONObject().put("customer_id", id)).body().getString("id"));
        // the balance asked for is the cloud's (not synced yet)
        Cloud.put("customer/" + cloudId, new JSONObject().put("credit", 40));
        JSONObject withCredit = Server.call("GET", "private/customer", new JSONObject().put("customer_id", id).put("find_credit", true)).body();
        assertEquals(40, withCredit.getJSONObject("properties").getInt("credit"), withCredit.toString());
        JSONArray page = Server.call("GET", "private/customer", new JSONObject().put("filter", new JSONObject().put("text", name + " Lima"))).body().getJSONArray("data");
        assertEquals(1, page.length(), page.toString());
        assertEquals(id, page.getJSONObject(0).getString("id"));
        // a text still being typed, with an open parenthesis, is searched as written
        Server.Reply typing = Server.call("GET", "private/customer", new JSONObject().put("filter", new JSONObject().put("text", "Lima (")));
        assertEquals(200, typing.status(), typing.body().toString());
        assertEquals(0, typing.body().getJSONArray("data").length());
        assertEquals(404, Server.call("GET", "private/customer", new JSONObject().put("customer_id", "nenhum")).status());
    }

    @Test
    void refusesACustomerWithBrokenFields() throws Exception {
        Server.Reply reply = Server.call("POST", "private/customer", customer("cli-" + System.nanoTime(), null).put("cpf", "52998224726"));
        assertEquals(422, reply.status());
        assertEquals(2, reply.body().length(), reply.body().toString());
        assertTrue(reply.body().has("Nome") && reply.body().has("cpf"));
        // valid fields but no key to store it under
        assertEquals(409, Server.call("POST", "private/customer", customer("", "Sem chave")).status());
    }

    @Test
    void editsACustomerButNotTheDefaultConsumer() throws Exception {
        String id = "cli-" + System.nanoTime();
        assertEquals(201, Server.call("POST", "private/customer", customer(id, "João")).status());
        cloudId(id); // uploaded before the edit (its upload job saves the whole customer)
        Server.Reply reply = Server.call("PUT", "private/customer", new JSONObject().put("unique_id", id).put("name", "João Lima"));
        assertEquals(200, reply.status(), reply.body().toString());
        assertEquals("João Lima", new CustomerRepository().findById(id).getName());
        assertEquals(422, Server.call("PUT", "private/customer", new JSONObject().put("unique_id", id).put("cpf", "123")).status());

        new CustomerRepository().save(new Customer().fromJson2(customer("1", "Consumidor final").toString()));
        assertEquals(409, Server.call("PUT", "private/customer", new JSONObject().put("unique_id", "1").put("name", "Outro")).status());
        assertEquals(404, Server.call("PUT", "private/customer", new JSONObject().put("unique_id", "nenhum").put("name", "Outro")).status());
        assertEquals(404, Server.call("PUT", "private/customer", new JSONObject().put("name", "Outro")).status());
    }

    @Test
    void listsCustomerCategoriesAndCities() throws Exception {
        int id = (int) (System.nanoTime() % 100000);
        Cloud.put("customer-category", new JSONObject().put("id", id)
                .put("properties", new JSONObject().put("name", "Atacado").put("flg_wholesale", true).put("percent_discount", 5)));
        Cloud.syncUntil(() -> new CustomerCategoryRepository().findById(id) != null);
        JSONArray categories = Server.call("GET", "private/customer-category", new JSONObject()).body().getJSONArray("data");
        assertTrue(categories.toString().contains("\"name\":\"Atacado\""), categories.toString());

        City city = new City();
        city.setId(id);
        city.setName("Campinas");
        city.setState("SP");
        new CityRepository().save(city);
        JSONArray cities = Server.call("GET", "private/city", new JSONObject()).body().getJSONArray("data");
        assertTrue(cities.toString().contains("\"name\":\"Campinas\""), cities.toString());
        city.setId(id + 1);
        city.setName("São José dos Campos");
        new CityRepository().save(city);
        JSONArray found = Server.call("GET", "private/city", new JSONObject().put("filter", new JSONObject().put("text", "sao jose")))
                .body().getJSONArray("data");
        assertEquals(1, found.length(), found.toString());
        assertEquals("São José dos Campos", found.getJSONObject(0).getJSONObject("properties").getString("name"));
    }
}
