/*
 * Returns customer categories as a page. PageRequest parses the request with UpdatedRangeFilter,
 * queries the category repository and serializes each category with toPrettyJson.
 */
package core.api.controller;

import core.connection.Connection;
import core.data.repository.customer.CustomerCategoryRepository;
import core.kds.model.PageRequest;
import core.kds.model.UpdatedRangeFilter;
import core.messaging.Response;
import core.data.model.customer.CustomerCategory;

import org.json.JSONObject;

public class FilterListController implements RestResource {

    private CustomerCategoryRepository filterStore;

    public FilterListController() {
        this.filterStore = new CustomerCategoryRepository();
    }

    @Override
    public Response index(Connection client, JSONObject request) {
        return new PageRequest<>(UpdatedRangeFilter.class).buildResponse(request.toString(), filterStore, CustomerCategory::toPrettyJson);
    }
}
