/*
 * Manages numbers issued per type in the numbers collection, each stored as an InvoiceSequence.
 * nextNumber derives the next value from the newest record of a type, and generateNumber picks a
 * random unused one. Both keep results within 1 to 999 and steer clear of a reserved range from
 * startRange to endRange. trimByType keeps the per-type history near one hundred entries by
 * removing one entry per call.
 */
package core.data.mongo;

import com.mongodb.client.FindIterable;

import core.invoice.model.InvoiceSequence;

import java.util.Random;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.combine;

public class NumberDao extends BaseDao {

    private static final String COLLECTION_NAME = "numbers";

    public NumberDao() {
        super(COLLECTION_NAME);
    }

    public void insert(InvoiceSequence invoiceSequence) {
        collection.insertOne(Document.parse(invoiceSequence.toJson4()));
    }

    public void delete(InvoiceSequence invoiceSequence) {
        collection.findOneAndDelete(idFilter(invoiceSequence.getId()));
    }

    public void deleteAll() {
        collection.deleteMany(new Document());
    }

    /**
     * True when a record with this number and this type exists; both conditions must match.
     */
    public boolean existsNumber(int number, String type) {
        FindIterable<Document> documents = collection.find(combine(numberFilter(number), typeFilter(type))).limit(1);
        return documents.iterator().hasNext();
    }

    private Bson idFilter(String uuid) {
        return eq("_id", uuid);
    }

    private Bson typeFilter(String type) {
        return eq("type", type);
    }

    private Bson numberFilter(int number) {
        return eq("number", number);
    }

    public InvoiceSequence findLastByType(String type) {
        // Newest by createdAt, sorted descending; null when the type has no records.
        Document first = collection.find(typeFilter(type)).sort(eq("createdAt", -1)).first();
        if (first == null) {
            return null;
        }
        return new InvoiceSequence().fromJson2(first.toJson());
    }

    public InvoiceSequence findFirstByType(String type) {
        // No sort is applied, so this is the first match in the collection's natural order.
        Document first = collection.find(typeFilter(type)).first();
        if (first == null) {
            return null;
        }
        return new InvoiceSequence().fromJson2(first.toJson());
    }
    
    public long countByType(String type) {
        return collection.countDocuments(typeFilter(type));
    }
    
    public void trimByType(String type) {
        long count = countByType(type);
        // Removes at most one record per call, and only when more than 100 exist for the type,
        // e.g. 103 records become 102.
        if(count <= 100) {
            return;
        }
        InvoiceSequence first = findFirstByType(type);
        if(first == null) {
            return;
        }
        delete(first);
    }

    public int generateNumber(String type, int startRange, int endRange) {
        int newNumber;
        int attempts = 0;
        do {
            // nextInt(999) + 1 gives 1 to 999. The draw repeats while the number is already used
            // for the type or lies inside the reserved range, but stops after 100 attempts and
            // then returns the last draw as it is.
            newNumber = new Random().nextInt(999) + 1;
            attempts++;
        } while (attempts < 100 && (existsNumber(newNumber, type) || newNumber >= startRange && newNumber <= endRange));
        return newNumber;
    }

    public int nextNumber(String type, int startRange, int endRange) {
        int number = 1;
        InvoiceSequence invoiceSequence = findLastByType(type);
        if (invoiceSequence != null) {
            // With no previous record the sequence starts at 1.
            number = invoiceSequence.getNumber() + 1;
        }
        // loop infinito entre 1-999
        if (number >= 1000) {
            // A previous number of 999 gives 1000 here, which wraps back to 1.
            number = 1;
        }
        // A number landing inside the reserved range jumps past it, e.g. last 41 with range 40 to
        // 50 gives 42, which becomes 51.
        if (number >= startRange && number <= endRange) {
            number = endRange + 1;
        }
        // loop infinito entre 1-999
        if (number >= 1000) {
            // Jumping past the range can reach 1000, e.g. range 990 to 999 turns 995 into 1000,
            // which wraps to 1.
            number = 1;
        }
        return number;
    }
}
