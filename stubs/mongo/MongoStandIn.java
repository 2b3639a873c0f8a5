// Stand-in for the MongoDB server where CPServer keeps its data (AppConfig dbHost/dbPort, server.ini DB_HOST/DB_PORT):
// starts de.bwaldvogel mongo-java-server with its in-memory backend on the host and port given; data lives until exit.
// Before each command runs, it rewrites forms that MongoDB runs and the memory backend doesn't into forms it evaluates:
// {$not: {$eq: v}} (which also matches empty arrays) to {$ne: v}; expressions inside array literals, such as the
// [[{...}]] of a $concatArrays, to a $map over $objectToArray; $let to a $map over its vars; $text to a case- and
// accent-insensitive whole-word $regex over the fields of the collection's text index (no stemming, no text score).
// Run: java -cp "target/classes:target/lib/*" mongo.MongoStandIn [host] [port]   (defaults: localhost 27017)
package mongo;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

    // Port 0 takes a free port: read it from getLocalAddress()
    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = start(host, port);
        System.out.println("MongoDB (stand-in) em " + server.getLocalAddress());
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        Object collection = query.get(command);
        List<String> textFields = new ArrayList<>();
        if (collection instanceof String && query.toString().contains("$text")) {
            Document indexes = super.handleCommand(channel, database, "listIndexes", new Document("listIndexes", collection));
            for (Object index : (List<?>) ((Document) indexes.get("cursor")).get("firstBatch")) {
                ((Document) ((Document) index).get("key")).forEach((field, kind) -> {
                    if ("text".equals(kind)) textFields.add(field);
                });
            }
        }
        for (String key : List.of("filter", "query", "q")) {
            query.computeIfPresent(key, (k, filter) -> filter((Document) filter, textFields));
        }
        for (String key : List.of("updates", "deletes")) {
            if (query.get(key) instanceof List<?> statements) {
                statements.forEach(statement -> ((Document) statement).computeIfPresent("q", (k, filter) -> filter((Document) filter, textFields)));
            }
        }
        if (query.get("pipeline") instanceof List<?> pipeline) {
            for (Object stage : pipeline) {
                ((Document) stage).replaceAll((name, spec) -> name.equals("$match") ? filter((Document) spec, textFields)
                        : name.equals("$lookup") || name.equals("$unwind") || name.equals("$sort") ? spec : expression(spec));
            }
        }
        return super.handleCommand(channel, database, command, query);
    }

    private static Document filter(Document filter, List<String> textFields) {
        Document result = new Document();
        List<Object> and = new ArrayList<>();
        filter.forEach((key, value) -> {
            if (key.equals("$text")) {
                and.add(text(String.valueOf(((Document) value).get("$search")), textFields));
            } else if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
                List<Object> parts = new ArrayList<>();
                ((List<?>) value).forEach(part -> parts.add(filter((Document) part, textFields)));
                result.put(key, parts);
            } else if (key.equals("$expr")) {
                result.put(key, expression(value));
            } else if (value instanceof Document operators && operators.get("$not") instanceof Document not
                    && not.size() == 1 && not.containsKey("$eq")) {
                Document ne = new Document(operators);
                ne.remove("$not");
                ne.put("$ne", not.get("$eq"));
                result.put(key, ne);
            } else {
                result.put(key, value);
            }
        });
        if (!and.isEmpty()) {
            if (result.get("$and") instanceof List<?> existing) and.addAll(existing);
            result.put("$and", and);
        }
        return result;
    }

    // Any word of the search, as a whole word of any indexed field
    private static Document text(String search, List<String> fields) {
        List<Object> or = new ArrayList<>();
        for (String word : search.replace("\"", " ").trim().split("\\s+")) {
            StringBuilder pattern = new StringBuilder("(?iu)(?<![\\p{L}\\p{N}])");
            for (char c : Normalizer.normalize(word.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toCharArray()) {
                String accented = Map.of('a', "áàâãä", 'e', "éèêë", 'i', "íìîï", 'o', "óòôõö", 'u', "úùûü", 'c', "ç", 'n', "ñ").get(c);
                pattern.append(accented != null ? "[" + c + accented + "]" : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            for (String field : fields) {
                or.add(new Document(field, new Document("$regex", pattern + "(?![\\p{L}\\p{N}])")));
            }
        }
        return new Document("$or", or);
    }

    private static Object expression(Object expression) {
        if (expression instanceof List<?> list) {
            // an array literal: each element is an expression ($ifNull keeps missing values as null)
            Document elements = new Document();
            list.forEach(element -> elements.put(String.valueOf(elements.size()), new Document("$ifNull", Arrays.asList(expression(element), null))));
            return list.isEmpty() ? list : new Document("$map", new Document("input", new Document("$objectToArray", elements))
                    .append("as", "element").append("in", "$$element.v"));
        }
        if (!(expression instanceof Document document)) {
            return expression;
        }
        if (document.get("$let") instanceof Document let) {
            Object in = let.get("in");
            List<Map.Entry<String, Object>> vars = new ArrayList<>(((Document) let.get("vars")).entrySet());
            for (int i = vars.size() - 1; i >= 0; i--) {
                in = new Document("$arrayElemAt", List.of(new Document("$map", new Document("input", List.of(vars.get(i).getValue()))
                        .append("as", vars.get(i).getKey()).append("in", in)), 0));
            }
            return expression(in);
        }
        Document result = new Document();
        document.forEach((key, value) -> result.put(key, key.equals("$literal") ? value
                : key.startsWith("$") && value instanceof List<?> arguments ? arguments.stream().map(MongoStandIn::expression).toList()
                : expression(value)));
        return result;
    }
}
