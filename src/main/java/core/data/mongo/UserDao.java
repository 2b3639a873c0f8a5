/*
 * Stores users in "users" keyed by user id and builds the user search query. Lookups by username
 * or attendance password skip soft-deleted users, while findById(String) does not.
 * findByIdOrUsername combines an id lookup with a username lookup and backs findByIdOrThrow, and
 * upsert2 routes to save. Soft deletion here is read from deletedAt, not deleted_at.
 */
package core.data.mongo;

import static app.system.FormatUtils.isNull;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.config.model.User;
import core.kds.model.ItemFilter2;
import core.kds.model.PageRequest;
import core.model.JsonModel;
import exceptions.NotFoundException;

public class UserDao extends TypedDao<User> implements Repository<User, ItemFilter2> {

  public UserDao() {
    super("users");
  }

  /**
   * The $set upsert creates the user when missing and otherwise overwrites only the fields present
   * in its JSON.
   */
  public void save(User user) {
    Document document = Document.parse(user.toJson4());
    document.putIfAbsent("_id", user.getUserId());
    collection.updateOne(idFilter(user.getUserId()), new Document("$set", document),
        new UpdateOptions().upsert(true));
  }

  /**
   * There is no deletion check, so a soft-deleted user is still found by id.
   */
  public User findById(String id) {
    final Document document = collection.find(idFilter(id)).first();
    if (document == null) {
      return null;
    }
    return new User().fromJson2(document.toJson());
  }

  public User findByUsername(String username) {
    Bson query = combine(
        exactUsernameFilter(username),
        notDeletedFilter()
    );
    final Document document = collection.find(query).first();
    if (document == null) {
      return null;
    }
    return new User().fromJson2(document.toJson());
  }

  /**
   * Tries an id lookup first, then an exact username match on the string form of id. A null id, or
   * no match in either lookup, throws NotFoundException("user").
   */
  public User findByIdOrUsername(final Object id) throws NotFoundException {
    if (isNull(id)) throw new NotFoundException("user");

    var user = (User) findById(id);

    if (!isNull(user)) return user;

    user = findByUsername(id.toString());

    if (!isNull(user)) return user;

    throw new NotFoundException("user");
  }

  /**
   * Matches attendance_password exactly among non-deleted users; if several share it, the first
   * hit wins.
   */
  public User findByAttendancePassword(String password) {
    Bson query = combine(
        attendancePasswordFilter(password),
        notDeletedFilter()
    );
    final Document document = collection.find(query).first();
    if (document == null) {
      return null;
    }
    return new User().fromJson2(document.toJson());
  }

  private Bson idFilter(String id) {
    return Filters.eq("_id", id);
  }

  private Bson nameFilter(String fullName) {
    return Filters.regex("name", FormatUtils.toAccentInsensitiveRegex(fullName), "i");
  }

  private Bson usernameLikeFilter(String username) {
    return Filters.regex("username", FormatUtils.toAccentInsensitiveRegex(username), "i");
  }

  private Bson notDeletedFilter() {
    return Filters.eq("deletedAt", null);
  }

  private Bson deletedAtNullFilter() {
    return Filters.eq("deletedAt", null);
  }

  private Bson exactUsernameFilter(String username) {
    return Filters.eq("username", username);
  }

  private Bson attendancePasswordFilter(String password) {
    return Filters.eq("attendance_password", password);
  }

  /**
   * Uses $ne with the negated flag so that a missing field counts as a match. true matches
   * showInPos true or absent, and false matches false or absent.
   */
  private Bson showInPosFilter(boolean showInPos) {
    return Filters.ne("showInPos", !showInPos);
  }

  private Bson showInOpenPosFilter(boolean showInPos) {
    return Filters.eq("show_in_open_pos", showInPos);
  }

  public boolean existsById(String id) {
    Bson query = combine(
        idFilter(id)
    );
    return collection.find(query).limit(1).iterator().hasNext();
  }

  public Bson toFilter(ItemFilter2 param) {

    // A null filter behaves like the default and returns active users only.
    if (isNull(param)) {
      return notDeletedFilter();
    }

    Bson query;
    // active null or true keeps users with no deletedAt; false keeps only deleted ones.
    if (isNull(param.getActive()) || param.getActive()) {
      query = notDeletedFilter();
    } else {
      query = Filters.ne("deletedAt", null);
    }

    // The listed ids are ORed with the deletion condition only. They come back whether deleted or
    // not, but still have to meet every later condition.
    if (!param.getIgnoreDeletedIds().isEmpty()) {
      query =
          Filters.or(
              query,
              Filters.in("_id", param.getIgnoreDeletedIds()
              )
          );
    }

    // The search text matches name or username, ignoring case and accents.
    if (!FormatUtils.isEmptyText(param.getSearch())) {
      query =
          Filters.and(
              query,
              or(
                  nameFilter(param.getSearch()),
                  usernameLikeFilter(param.getSearch()))
          );
    }

    if (!isNull(param.getShowInPos())) {
      query = combine(query, showInPosFilter(param.getShowInPos()));
    }

    if (!isNull(param.getShowInOpenPos())) {
      // true matches show_in_open_pos true or missing. false requires an explicit false, so users
      // without the field are excluded.
      if (param.getShowInOpenPos()) {
        query = combine(query, Filters.ne("show_in_open_pos", !param.getShowInOpenPos()));
      } else {
        query = combine(query, showInOpenPosFilter(param.getShowInOpenPos()));
      }
    }

    if (!param.getProfiles().isEmpty()) {
      query = combine(query, Filters.in("profile", param.getProfiles()));
    }

    if (!param.getNotProfiles().isEmpty()) {
      query = combine(query, Filters.nin("profile", param.getNotProfiles()));
    }

    // A single permissions entry must both name one of the requested permissions and have has set
    // to true.
    if (!param.getPermissions().isEmpty()) {
      query =
          combine(query, Filters.elemMatch("permissions", Filters.and(
              Filters.in("name", param.getPermissions()), Filters.eq("has", true))
          ));
    }

    return query;
  }

  @Override
  public List<User> search(PageRequest<ItemFilter2> pageRequest) {
    return this.search(pageRequest, "_id");
  }

  /**
   * Falls back to username, so an id that is not found still resolves when it equals a username.
   */
  @Override
  public User findByIdOrThrow(Object objectId) throws NotFoundException {
    return this.findByIdOrUsername(objectId);
  }

  @Override
  public void upsert2(User entity) {
    this.save((User) entity);
  }

}
