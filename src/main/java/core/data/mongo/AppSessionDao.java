/*
 * Keeps the terminal session as a document in "appSession" and reads its settings through a chain
 * of null-tolerant getters. save upserts by terminal uuid, but reads and the lastUpdateTap and
 * resolveVersion writes use no id and act on the first document found, so the collection works as
 * a single-record store. currentSettings, getSettingsGroup, getSettingsItems and findItemByName
 * each build on the one before, returning null or an empty list as soon as a level is missing.
 */
package core.data.mongo;

import static app.system.FormatUtils.isNull;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.beerpass.net.Company;
import core.beerpass.net.Integration;
import core.beerpass.net.PosSettings;
import core.beerpass.net.StoreSetup;
import core.config.model.Terminal;

public class AppSessionDao extends BaseDao {

  public AppSessionDao() {
    super("appSession");
  }

  public void save(Terminal terminal) {
    Document document = Document.parse(terminal.toJson4());

    collection.updateOne(
        idFilter(terminal.getUuid()),
        new Document("$set", document),
        new UpdateOptions().upsert(true));
  }

  public void updateLastTap(String lastUpdateTap) {
    // The empty combine() filter matches any document, so the first one is updated. With no
    // upsert, nothing is written while the collection is empty.
    collection.updateOne(combine(), set("lastUpdateTap", lastUpdateTap));
  }

  public void updateResolveVersion(int version) {
    collection.updateOne(combine(), set("resolveVersion", version));
  }

  private Bson idFilter(String id) {
    return Filters.eq("_id", id);
  }

  public Terminal findCurrent() {
    final Document document = collection.find().first();
    if (document == null) {
      return null;
    }
    return new Terminal().fromJson2(document.toJson());
  }

  public long count() {
    return collection.countDocuments();
  }

  public StoreSetup currentSettings() {
    var terminal = findCurrent();

    if (isNull(terminal)) return null;

    return terminal.getGeneralSetting();
  }

  public Company getSettingsGroup() {
    var settings = currentSettings();
    return isNull(settings) ? null : settings.getCompany();
  }

  public List<Integration> getSettingsItems() {
    var group = getSettingsGroup();
    return isNull(group) ? List.of() : group.getIntegrations();
  }

  /**
   * Matches case-insensitively on getKey2 and returns the first hit or null. findKey must not be
   * null, while an item with a null key simply never matches.
   */
  public Integration findItemByName(String findKey) {
    return getSettingsItems()
        .stream()
        .filter(item -> findKey.equalsIgnoreCase(item.getKey2()))
        .findFirst()
        .orElse(null);
  }

  public PosSettings getSettingsFlags() {
    var settings = currentSettings();
    return isNull(settings) ? null : settings.getSetting();
  }
}
