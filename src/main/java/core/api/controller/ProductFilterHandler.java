/*
 * Returns a page of City records matching a date-range and text filter from the request body,
 * leaving parsing and response building to PageRequest.buildResponse with toPrettyJson as the
 * serializer.
 */
package core.api.controller;

import org.json.JSONObject;

import core.connection.Connection;
import core.model.City;
import core.kds.model.DateRangeTextFilter;
import core.kds.model.PageRequest;
import core.data.mongo.CityRepository;
import core.messaging.Response;

public class ProductFilterHandler implements RestResource {
    private CityRepository productRepository;

    public ProductFilterHandler() {
        this.productRepository = new CityRepository();
    }

    @Override
    public Response index(Connection connection, JSONObject data) {
        PageRequest<DateRangeTextFilter> pageRequest = new PageRequest<>(DateRangeTextFilter.class);
        return pageRequest.buildResponse(data.toString(), this.productRepository, City::toPrettyJson);
    }
}
