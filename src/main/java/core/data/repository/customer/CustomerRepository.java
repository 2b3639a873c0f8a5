/*
 * Stores and looks up customers in the customers collection by string _id. Most single lookups
 * combine a helper filter with the active check where needed and rebuild a Customer from the first
 * match, returning null when none is found. findByDocument and findByPhone instead go through
 * findSingleByFilter, which also returns null on ambiguous matches.
 * findByIntegrationOrDocumentChecked chains those lookups with an integration fallback. toFilter
 * chooses email, name or mixed document/phone/RFID matching from the shape of the search text, and
 * search sets a default page limit before delegating.
 */
package core.data.repository.customer;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import app.system.FormatUtils;
import core.data.mongo.BaseDao;
import core.data.mongo.Repository;
import core.kds.model.PageRequest;
import core.kds.model.RfidDocumentFilter;
import core.data.model.customer.Address;
import core.data.model.customer.Customer;
import exceptions.ValidationException2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Repositório da coleção {@code customers}, centralizando toda lógica de acesso
 * à base de clientes.
 */
public class CustomerRepository extends BaseDao implements Repository<Customer, RfidDocumentFilter> {

    public CustomerRepository() {
        super("customers");
    }

    public void ensureIndexes() {
        try {
            // MongoDB allows one text index per collection, so the combined name/cpf/cnpj text
            // index is dropped before the name-only one is created. Any exception, including the
            // index not existing, is ignored.
            collection.dropIndex("name_text_cpf_text_cnpj_text");
        } catch (Exception e) {
            // índice inexistente, ignora.
        }
        // Hashed indexes suit the exact-equality cpf, cnpj and foreign_document filters used by
        // the document lookups.
        collection.createIndex(Indexes.hashed("cpf"));
        collection.createIndex(Indexes.hashed("cnpj"));
        collection.createIndex(Indexes.hashed("foreign_document"));
        collection.createIndex(Indexes.text("name"));
    }

    // ------------------------------------------------------------------
    // Persistência
    // ------------------------------------------------------------------

    public void save(Customer customer) throws ValidationException2 {
        // Validation runs first, so an invalid customer throws before anything is written.
        customer.validate();
        Document document = Document.parse(customer.toJson4());

        document.putIfAbsent("_id", customer.getKey());
        // Upsert with $set keyed by the customer key: inserts when missing, otherwise overwrites
        // only the serialised fields.
        collection.updateOne(idFilter(customer.getKey()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    // ------------------------------------------------------------------
    // Consultas
    // ------------------------------------------------------------------

    public Customer findById(String id) {
        Document c = collection.find(idFilter(id)).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    public Customer findByIdentificator(String identificator) {
        Document c = collection.find(identificatorFilter(identificator)).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    public Customer findByIntegration(String source, String sourceId) {
        // elemMatch requires source and integration_id to match within the same integrations
        // element. A customer with one entry for source A and another carrying the id under source
        // B does not match.
        Bson elemMatch = Filters.elemMatch("integrations",
            Filters.and(
                Filters.eq("source", source),
                Filters.eq("integration_id", sourceId)
            )
        );

        Document c = collection.find(elemMatch).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    public Customer findByDocument(String document) {
        // documentFilter tries the value as cnpj, foreign_document and cpf, and findSingleByFilter
        // resolves duplicates by active status.
        return findSingleByFilter(documentFilter(document));
    }

    public Customer findByPhone(String phone) {
        return findSingleByFilter(phoneFilter(phone));
    }

    /**
     * Executa {@code filter} e devolve o único {@code Customer} encontrado.
     *
     * Regras de desempate:
     * - 0 resultados → {@code null}.
     * - 1 resultado → devolve direto.
     * - N>1: filtra por {@code isActive()}; se restar exatamente UM ativo, devolve ele;
     *   caso contrário (zero ativos, ou dois-ou-mais) → {@code null} (ambíguo).
     */
    public Customer findSingleByFilter(Bson filter) {
        List<Customer> results = new ArrayList<>();
        // Reads every match rather than just the first so ambiguity can be detected;
        // try-with-resources closes the cursor even if a conversion throws.
        try (MongoCursor<Document> cursor = getCollection().find(filter).iterator()) {
            while (cursor.hasNext()) {
                results.add((Customer) new Customer().fromJson2(cursor.next().toJson()));
            }
        }

        if (results.isEmpty()) return null;
        if (results.size() == 1) return results.get(0);

        // Reached only with two or more matches.
        List<Customer> activos = results.stream()
            .filter(Customer::isActive)
            .collect(Collectors.toList());

        // With three matches of which only one is active, that one is returned; with two active,
        // or none active, the result is null.
        return (activos.size() == 1) ? activos.get(0) : null;
    }

    /** Busca pelo documento com fallback para integrationId. */
    public Customer findByIntegrationOrDocument(String source, String integrationId, String documentOrPhone) {
        return findByIntegrationOrDocumentChecked(source, integrationId, documentOrPhone, false);
    }

    /** Variante que, com {@code usePhone}, busca pelo telefone em vez do documento antes do fallback para integrationId. */
    public Customer findByIntegrationOrDocumentChecked(String source, String integrationId, String documentOrPhone, boolean usePhone) {
        Customer c = null;
        // With usePhone, a non-empty value is tried as a phone only, never as a document. A hit
        // returns immediately; a miss falls through to the integration lookup.
        if (usePhone && !FormatUtils.isEmptyText(documentOrPhone)) {
            c = findByPhone(documentOrPhone);
            if (!FormatUtils.isNull(c)) return c;
        } else if (!FormatUtils.isEmptyText(documentOrPhone)) {
            c = findByDocument(documentOrPhone);
            if (!FormatUtils.isNull(c)) return c;
        }

        // If integrationId is empty, c is still null here, so both empty inputs give null.
        if (!FormatUtils.isEmptyText(integrationId)) {
            c = findByIntegration(source, integrationId);
        }

        return c;
    }

    /** Busca cliente ativo por rfid (case-insensitive). */
    public Customer findActiveByRfid(String rfid) {
        // Exact, case-insensitive RFID match limited to customers without deleted_at.
        Document c = collection.find(Updates.combine(rfidFilter(rfid), activeFilter())).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    /** Busca cliente por CPF, CNPJ, foreign_document ou cartão RFID. */
    public Customer findByDocumentOrRfid(String value) {
        // Uses first() with no ambiguity check, and includes deleted customers; the value is tried
        // both as any document number and as an RFID.
        Document c = collection.find(Filters.or(documentFilter(value), rfidFilter(value))).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    /** Busca cliente ativo pelo CPF. */
    public Customer findActiveByCpf(String cpf) {
        Document c = collection.find(Updates.combine(cpfFilter(cpf), activeFilter())).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    /** Busca cliente ativo pelo CNPJ. */
    public Customer findActiveByCnpj(String cnpj) {
        Document c = collection.find(Updates.combine(cnpjFilter(cnpj), activeFilter())).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    /** Busca cliente ativo pelo documento estrangeiro. */
    public Customer findActiveByForeignDocument(String foreignDocument) {
        Document c = collection.find(Updates.combine(foreignDocumentFilter(foreignDocument), activeFilter())).first();
        if (c == null) return null;

        return (Customer) new Customer().fromJson2(c.toJson());
    }

    // ------------------------------------------------------------------
    // Updates pontuais
    // ------------------------------------------------------------------

    public void updateAddress(String id, Address address) {
        // One timestamp, formatted as the text stored in updated_at, is reused for the update.
        String dtAlt = FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis()));
        collection.updateOne(
            Updates.combine(
                idFilter(id),
                Filters.eq("addresses.unique_id", address.getKey())
            ),
            Updates.combine(
                Updates.set("addresses.$", Document.parse(address.toJson4())),
                Updates.set("updated_at", dtAlt)
            )
        );
    }

    public void updateRfid(String id, String rfid) {
        String dtAlt = FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis()));
        // Matches by id alone, whether or not the customer is deleted.
        collection.updateOne(
            Updates.combine(
                idFilter(id)
            ),
            Updates.combine(
                Updates.set("mytapp_rfid", rfid),
                Updates.set("updated_at", dtAlt)
            )
        );
    }

    // ------------------------------------------------------------------
    // filtros / paginação
    // ------------------------------------------------------------------

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    private Bson activeFilter() {
        // deleted_at equal to null matches customers whose deleted_at is null or absent.
        return Filters.eq("deleted_at", null);
    }

    private Bson cpfFilter(String cpf) {
        return Filters.eq("cpf", cpf);
    }

    private Bson cnpjFilter(String cnpj) {
        return Filters.eq("cnpj", cnpj);
    }

    private Bson foreignDocumentFilter(String foreignDocument) {
        return Filters.eq("foreign_document", foreignDocument);
    }

    public Bson rfidFilter(String rfid) {
        // Quoted and anchored, so "ab.1" matches only "AB.1" or "ab.1", never "abx1" or a longer
        // value.
        return Filters.regex("mytapp_rfid", "^" + Pattern.quote(rfid) + "$", "i");
    }

    private Bson identificatorFilter(String identificator) {
        return Filters.eq("identificator", identificator);
    }

    private Bson documentFilter(String document) {
        // The same value is compared against all three document fields, so the caller need not
        // know which kind it is.
        return Filters.or(
            cnpjFilter(document),
            foreignDocumentFilter(document),
            cpfFilter(document)
        );
    }

    private Bson nameFilter(String nome) {
        String fuzzy = FormatUtils.toAccentInsensitiveRegex(nome);
        return Filters.or(
            Filters.regex("name", fuzzy, "i"),
            Filters.regex("company_name", fuzzy, "i"),
            Filters.regex("trade_name", fuzzy, "i")
        );
    }

    private Bson phoneFilter(String phone) {
        // Exact match on either the main or the cell phone of any contacts entry.
        return Filters.or(
            Filters.eq("contacts.main_phone", phone),
            Filters.eq("contacts.cell_phone", phone)
        );
    }

    public Bson emailFilter(String email) {
        return Filters.regex("contacts.email", Pattern.quote(email), "i");
    }

    // ------------------------------------------------------------------
    // Repository contract
    // ------------------------------------------------------------------

    @Override
    public Bson toFilter(RfidDocumentFilter filtro) {
        Bson bson = new Document();

        if (FormatUtils.isNull(filtro)) return bson;

        if (!FormatUtils.isEmptyText(filtro.getText())) {
            // Accent-stripped, space-free form used for the document, RFID and phone criteria; for
            // example, "123 456" becomes "123456".
            String documento = FormatUtils.stripAccents(filtro.getText()).replace(" ", "");
            
            // Text with "@" searches email only. Text with no digits searches names only. Anything
            // else, such as "Ana 11", matches a name or, through the compacted form, a document,
            // RFID or phone.
            if (filtro.getText().contains("@")) {
                bson = Updates.combine(bson, emailFilter(filtro.getText()));
            } else if(FormatUtils.isEmptyText(FormatUtils.digitsOnly(filtro.getText()))) {
                bson = Updates.combine(bson, nameFilter(filtro.getText()));
            } else {
                bson = Updates.combine(
                    bson,
                    Filters.or(
                        nameFilter(filtro.getText()),
                        documentFilter(documento),
                        rfidFilter(documento),
                        phoneFilter(documento)
                    )
                );
            }
            // Any text search is limited to non-deleted customers, whatever getActive says.
            bson = Updates.combine(bson, activeFilter());
        }

        if (!FormatUtils.isEmptyText(filtro.getDocument())) {
            // Filters.and wraps the criteria built so far, so the document $or sits beside the
            // text $or instead of being merged into the same document.
            bson = Filters.and(bson, documentFilter(filtro.getDocument()));
        }

        if (!FormatUtils.isEmptyText(filtro.getUpdatedFrom())) {
            bson = Updates.combine(
                bson,
                Filters.gte("updated_at", FormatUtils.timestampMillisToText(filtro.getUpdatedFrom()))
            );
        }

        if (!FormatUtils.isEmptyText(filtro.getUpdatedTo())) {
            bson = Updates.combine(
                bson,
                Filters.lte("updated_at", FormatUtils.timestampMillisToText(filtro.getUpdatedTo()))
            );
        }

        // getActive may be null; only an explicit true adds the non-deleted restriction.
        if (!FormatUtils.isNull(filtro.getActive()) && filtro.getActive()) {
            bson = Updates.combine(bson, activeFilter());
        }

        return bson;
    }

    @Override
    public List<Customer> search(PageRequest<RfidDocumentFilter> page) {
        if (FormatUtils.isNull(page.getLimit())) {
            // Sets the limit on the caller's PageRequest itself, so the 5000 default stays on that
            // object after the call.
            page.setLimit(5000);
        }
        
        // The (String) cast picks the String-taking search overload for the null sort field.
        return search(page, (String) null);
    }

}
