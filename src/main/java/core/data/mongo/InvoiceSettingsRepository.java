/*
 * Stores the company fiscal settings as one document in invoiceSettings and hands out the next
 * number of each document serie. saveSettings upserts by id but keeps stored series that are
 * already ahead. Each next*Serie method reads the settings, increments one serie in memory and
 * writes it back under its key. Those methods are synchronized on the repository, so calls on one
 * instance cannot interleave their read and write.
 */
package core.data.mongo;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.company.Company;
import core.company.Serie;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;

public class InvoiceSettingsRepository extends BaseDao {
    private static final String settingsCollection = "invoiceSettings";

    public InvoiceSettingsRepository() {
        super(InvoiceSettingsRepository.settingsCollection);
    }

    /**
     * Upsert with $set: the document is created when the filter matches nothing, otherwise only
     * the fields present in d are overwritten.
     */
    private void upsertSettings(Bson filter, Document d) {
        collection.updateOne(
            filter,
            new Document("$set", d),
            new com.mongodb.client.model.UpdateOptions().upsert(true)
        );
    }

    /**
     * True only when both series are complete, share a name, and the first has the higher current
     * number; e.g. equal names with 12 against 10 gives true, while different names or any null
     * gives false.
     */
    private boolean isNewerSerie(Serie serie, Serie existing) {
        if (serie == null || serie.getName() == null || serie.getCurrentNumber() == null) return false;
        if (existing == null || existing.getName() == null || existing.getCurrentNumber() == null) return false;
        if (!serie.getName().equals(existing.getName())) return false;
        return serie.getCurrentNumber() > existing.getCurrentNumber();
    }

    public void saveSettings(Company settings) {
        final Document d = Document.parse(settings.toJson4());
        // An _id already present in the parsed JSON is kept; the settings id is only filled in
        // when it is absent.
        d.putIfAbsent("_id", settings.getId());

        // stored series that are already ahead of the incoming ones are not overwritten
        final Company existing = findSettings();
        if (existing != null) {
            if (isNewerSerie(existing.getSerieNfce(), settings.getSerieNfce())) d.remove("serie_nfce");
            if (isNewerSerie(existing.getSerieNfe(), settings.getSerieNfe())) d.remove("serie_nfe");
            if (isNewerSerie(existing.getSerieNfse(), settings.getSerieNfse())) d.remove("serie_nfse");
            if (isNewerSerie(existing.getSerieDav(), settings.getSerieDav())) d.remove("serie_dav");
        }

        upsertSettings(idFilter(settings.getId()), d);
    }

    /**
     * Increments the passed Serie object itself before writing it under key, e.g. current number
     * 41 is stored and returned as 42. Returns null when the serie is incomplete or no settings
     * document exists, since findOneAndUpdate then returns null.
     */
    private Serie incrementSerie(Serie serie, String key) {
        if (serie == null || serie.getName() == null || serie.getCurrentNumber() == null) return null;

        serie.setCurrentNumber(serie.getCurrentNumber() + 1);

        // empty filter: the collection holds a single settings document
        final Document d = collection.findOneAndUpdate(
            combine(), set(key, Document.parse(serie.toJson4())));

        if (d == null) return null;

        return serie;
    }

    /**
     * Returns null when there are no settings or serie_nfe is incomplete; the other three next
     * methods follow the same path for their own key.
     */
    public synchronized Serie nextNfeSerie() {
        final Company company = findSettings();
        if (company == null) return null;

        final Serie serie = company.getSerieNfe();

        return incrementSerie(serie, "serie_nfe");
    }

    public synchronized Serie nextNfceSerie() {
        final Company company = findSettings();
        if (company == null) return null;

        final Serie serie = company.getSerieNfce();

        return incrementSerie(serie, "serie_nfce");
    }

    public synchronized Serie nextNfseSerie() {
        final Company company = findSettings();
        if (company == null) return null;

        final Serie serie = company.getSerieNfse();

        return incrementSerie(serie, "serie_nfse");
    }

    public synchronized Serie nextDavSerie() {
        final Company company = findSettings();
        if (company == null) return null;

        final Serie serie = company.getSerieDav();

        return incrementSerie(serie, "serie_dav");
    }

    private Bson idFilter(Integer id) {
        return eq("_id", id);
    }

    public Company findSettings() {
        // No filter is applied, so the first document found is taken as the settings.
        final Document d = collection.find().first();
        if (d == null) return null;

        return new Company().fromJson2(d.toJson());
    }

    public boolean isEnabled() {
        final Company company = findSettings();

        // False when no settings exist; otherwise the flgNfeSc flag decides.
        return !FormatUtils.isNull(company) && company.isFlgNfeSc();
    }
}
