/*
 * Turns a PrintJob into a "print-log" envelope holding the job's type, title, object id, reprint
 * flag and raw status. It adds a derived status text, an optional rendered "html" preview, a log
 * message reworded for display, and the timestamps. The job's print point, when set, is nested
 * under "relationships".
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.model2.PrintJob;
import core.receipt.PrintReportBase;

import java.lang.reflect.Type;

public class PrintLogSerializer implements JsonSerializer {
    public JsonElement toJson(PrintJob printJob, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject json = new JsonObject();
        JsonObject relationships = new JsonObject();
        JsonObject properties = new JsonObject();

        properties.addProperty("type", printJob.getType());
        properties.addProperty("title", printJob.getTypeName());
        properties.addProperty("object_id", printJob.getObjectId());
        properties.addProperty("reprint", printJob.isReprint());
        properties.addProperty("status", printJob.getStatus());

        // The status text defaults to "pendente". Only the exact uppercase values "SUCCESS" and
        // "ERROR" map to "sucesso" and "erro", so null, lowercase or any other status stays
        // "pendente".
        String status = "pendente";
        if ("SUCCESS".equals(printJob.getStatus())) {
            status = "sucesso";
        } else if ("ERROR".equals(printJob.getStatus())) {
            status = "erro";
        }

        properties.addProperty("status_text", status);

        // "html" is built only when the job data has at least three entries and the job is
        // printable; element 2 is cast to String and rendered through PrintReportBase for the
        // job's print point. Any exception, including a failed cast, is swallowed, so the log
        // entry is still produced without "html".
        try {
            if (printJob.getData().size() > 2 && printJob.isPrintable()) {
                properties.addProperty("html", new PrintReportBase(printJob.getPrintPoint()).queryDevice((String) printJob.getData().get(2)));
            }
        } catch (Exception ignored) {
        }
        String log = printJob.getLog();
        // Only these two log texts are reworded, matched ignoring case. Any other text, and an
        // empty log, passes through unchanged.
        if (!FormatUtils.isEmptyText(log)) {
            if (log.equalsIgnoreCase("success")) {
                log = "Impressão realizada com successo";
            }
            if (log.equalsIgnoreCase("connect timed out")) {
                log = "Sem conexão com a impressora";
            }
        }
        properties.addProperty("log", log);
        properties.addProperty("print_at", printJob.getPrintAt());
        properties.addProperty("created_at", printJob.getCreatedAt());
        properties.addProperty("updated_at", printJob.getUpdatedAt());

        json.addProperty("type", "print-log");
        json.addProperty("id", printJob.getId());
        json.add("properties", properties);

        // The print point is read twice, here and in the html step above. With no print point, no
        // "relationships" key is written.
        if (printJob.getPrintPoint() != null) {
            JsonObject printPointData = new JsonObject();
            printPointData.add("data", printJob.getPrintPoint().toJsonElement());
            relationships.add("print-point", printPointData);
        }

        if (relationships.size() > 0) {
            json.add("relationships", relationships);
        }

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((PrintJob) object, type, jsonSerializationContext);
    }
}
