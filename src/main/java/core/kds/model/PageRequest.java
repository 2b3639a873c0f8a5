/*
 * Parses a paging request from JSON, validates it together with its filter, fetches one page
 * through a DataSource and wraps rows plus paging metadata in a Response. The filter's concrete
 * class comes from the constructor and is used both to deserialize the "filter" object and to
 * build an empty one when none is sent. Order matters: parseOrThrow fills this object, isValid
 * checks it, and toPageJson reads page, perPage and filter from it, as buildResponse does in
 * sequence.
 */
package core.kds.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.validation.annotation.Validate;
import core.enums.FieldType;
import core.model.JsonModel;
import core.messaging.Response;
import exceptions.InvalidContentException;

public class PageRequest<T extends JsonModel<T>> implements JsonModel {

    @Validate(minValue = 1, type = FieldType.INTEGER)
    @SerializedName("page")
    private Integer page;

    @Validate(minValue = 1, type = FieldType.INTEGER)
    @SerializedName("per_page")
    private Integer perPage;

    @Validate(minValue = 0, type = FieldType.INTEGER)
    @SerializedName("limit")
    private Integer limit;

    @SerializedName("filter")
    private T filter;

    @SerializedName("order")
    private List<String> order;

    /**
     * Transient so Gson skips it; it must name a class with a public no-argument constructor,
     * because a missing filter is created reflectively.
     */
    private transient Class<T> filterClass;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * Without a page there is no default and the raw value, possibly null, comes back; with a
     * page, a missing size means 30.
     */
    public Integer getPerPage() {
        if (page == null)
            return perPage;
        return perPage == null ? 30 : perPage;
    }

    public void setPerPage(Integer perPage) {
        this.perPage = perPage;
    }

    /**
     * Falls back to the page size, so with no limit and no page this can return null.
     */
    public Integer getLimit() {
        return this.limit == null ? getPerPage() : this.limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public T getFilter() {
        return filter;
    }

    public void setFilter(T filter) {
        this.filter = filter;
    }

    public List<String> getOrder() {
        if (order == null)
            setOrder(new ArrayList<>());
        return order;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    /**
     * Writes only page, per_page and the filter, the filter with nulls kept; limit and order are
     * left out, so this text does not round-trip them.
     */
    @Override
    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("page", getPage());
        o.addProperty("per_page", getPerPage());
        if (filter != null)
            o.add("filter", FormatUtils.parseJsonObject(JsonUtils.gsonSerializeNulls.toJson(filter)));
        return o.toString();
    }

    public PageRequest(Class<T> filterClass) {
        this.filterClass = filterClass;
    }

    /**
     * Prints and swallows every parse failure and returns this, which may be partly filled if the
     * error came after some fields were set.
     */
    public PageRequest<T> parseQuietly(String json) {
        try {
            parseOrThrow(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * Missing or null keys leave current values alone, except the filter, which is replaced either
     * way, by a fresh instance when absent. Any failure, such as malformed JSON or a non-numeric
     * page, becomes InvalidContentException.
     */
    public PageRequest<T> parseOrThrow(String json) throws InvalidContentException {
        try {
            JsonObject o = FormatUtils.parseJsonObject(json);
            if (o.has("page") && !o.get("page").isJsonNull())
                setPage(o.get("page").getAsInt());
            if (o.has("per_page") && !o.get("per_page").isJsonNull())
                setPerPage(o.get("per_page").getAsInt());
            if (o.has("filter") && !o.get("filter").isJsonNull())
                setFilter(JsonUtils.gson.fromJson(o.get("filter").toString(), filterClass));
            else
                setFilter(filterClass.getConstructor().newInstance());
            if (o.has("order") && o.get("order").isJsonArray()) {
                // Appends to the existing list, so parsing twice into the same object repeats the
                // order entries.
                o.getAsJsonArray("order").forEach(e -> getOrder().add(e.getAsString()));// add order string
            }
            return this;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InvalidContentException();
        }
    }

    public interface PageSerializer<A> {
        String toJson(A a);
    }

    /**
     * Meta appears only when a page is set, and then getPerPage is non-null. For page 3, 30 per
     * page and 75 matches: from = 2*30+1 = 61, to = min(90, 75) = 75, last_page = ceil(75/30) = 3.
     * An empty page keeps from and to at 0.
     */
    public <A> JSONObject toPageJson(DataSource<A, T> dataSource, PageSerializer<A> serializer) {
        JSONObject o = new JSONObject();
        List<JSONObject> l = new ArrayList<>();
        for (A a : dataSource.search(this))
            l.add(new JSONObject(serializer.toJson(a)));
        if (getPage() != null) {
            long from = 0;
            long to = 0;
            long total = dataSource.count(filter);
            if (!l.isEmpty()) {
                from = (long) (getPage() - 1) * getPerPage() + 1;
                to = Math.min((long) getPerPage() * getPage(), total);
            }
            JSONObject m = new JSONObject();
            m.put("current_page", getPage());
            m.put("per_page", getPerPage());
            m.put("from", from);
            m.put("to", to);
            m.put("last_page", (int) Math.ceil(((double) total) / getPerPage()));
            m.put("total", total);
            // org.json putOpt skips null values, so "path" is not added to meta.
            m.putOpt("path", null);
            o.put("meta", m);
        }
        o.put("data", l);
        return o;
    }

    public <A extends JsonModel<A>> Response buildResponseFromJson(JSONObject o, DataSource<A, T> dataSource) {
        return buildResponse(o.toString(), dataSource, JsonModel::toJson);
    }

    /**
     * Parse errors, including failed reflective filter creation, map to 400 "broken content"; an
     * invalid filter is reported before an invalid page.
     */
    public <A> Response buildResponse(String json, DataSource<A, T> dataSource, PageSerializer<A> serializer) {
        try {
            parseOrThrow(json);
            if (this.filter == null)
                this.filter = filterClass.getConstructor().newInstance();
            if (!this.filter.isValid())
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid filter");
            if (!isValid())
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid page");
        } catch (Exception e2) {
            e2.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        // Runs outside the try, so a failure in the data source or serializer propagates instead
        // of becoming a 400 response.
        JSONObject result = toPageJson(dataSource, serializer);
        return new Response(HttpURLConnection.HTTP_OK, result);
    }

    /**
     * Page size is checked only when a page is given, and limit is never checked here.
     */
    @Override
    public boolean isValid() {
        if (filter != null && !filter.isValid())
            return false;
        if (page == null)
            return true;
        else if (page < 1)
            return false;
        else if (perPage != null && perPage < 1)
            return false;
        return true;
    }

    /**
     * Both JSON readers return this object itself rather than a new instance.
     */
    public Object fromJsonOrThrow(String json) throws InvalidContentException {
        return parseOrThrow(json);
    }

    @Override
    public Object fromJson(String json) {
        return parseQuietly(json);
    }
}
