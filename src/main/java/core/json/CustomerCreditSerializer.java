/*
 * Turns a CustomerCredit into a {type: "customer-credit", id, properties} envelope. It copies the
 * credit's ids, type, devolution flag and date, and parses the stored value and balance text into
 * JSON numbers. A decrement-type credit gets a minus sign so its value reads as a debit.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.customer.CustomerCredit;
import core.enums.StockOperation;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class CustomerCreditSerializer implements JsonSerializer<CustomerCredit> {

    @Override
    public JsonElement serialize(CustomerCredit credit, Type type, JsonSerializationContext jsc) {
        JsonObject data = new JsonObject();

        JsonObject props = new JsonObject();
        props.addProperty("unique_id", credit.getKey());
        props.addProperty("pos_status_id", credit.getPosStatusId());
        props.addProperty("type", credit.getType());
        props.addProperty("sale_id", credit.getSaleId());
        props.addProperty("customer_id", credit.getCustomerId());
        props.addProperty("devolution", credit.isDevolution());
        props.addProperty("date", credit.getDate());
        // Value and balance are written only when non-null. The text is parsed by BigDecimal, so
        // non-numeric text throws NumberFormatException out of serialize.
        if (credit.getValue() != null) {
            String operation = "";
            // A DEC-type credit without a leading "-" is negated: type DEC with "12.50" becomes
            // -12.5, while "-12.50" stays -12.5. Other types keep their sign. The check reads the
            // first character, so the value must not be empty.
            if (!credit.getValue().substring(0, 1).equals("-") && credit.getType().equals(StockOperation.DEC.toString())) {
                operation = "-";
            }
            props.addProperty("value", new BigDecimal(operation + credit.getValue()).doubleValue());
        }
        if (credit.getBalance() != null) {
            props.addProperty("balance", new BigDecimal(credit.getBalance()).doubleValue());
        }

        data.addProperty("type", "customer-credit");
        data.addProperty("id", credit.getId());
        data.add("properties", props);

        return data;
    }

}
