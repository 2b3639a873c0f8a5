/*
 * Serves catalog items priced for a customer. index pages through the repository and runs each
 * item through the price lists picked by the filter's customer category and module. show loads one
 * item and picks price lists from the category and module in the request data. Both return the
 * priced item as formatted JSON.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.invoice.model.CatalogItem;
import core.kds.model.PageRequest;
import core.kds.model.SearchItemFilter;
import core.data.mongo.PriceListDao;
import core.data.mongo.SearchIndexDao;
import core.messaging.Response;

import java.util.List;

public class CustomerSaleController extends ResourceController<CatalogItem, SearchIndexDao>
{
    @Override
    @MethodHandler(processor = SearchItemFilter.class)
    public Response index() throws Exception
    {   
        PageRequest request = (PageRequest) request();
        
        // A missing filter becomes an empty SearchItemFilter, so the price-list lookup still runs
        // with whatever its unset getters return.
        SearchItemFilter filter = request.getFilter() == null ? new SearchItemFilter() : (SearchItemFilter) request.getFilter();
        
        List priceLists = new PriceListDao().findByCategoryAndModule(filter.getCustomerCategoryId(), filter.getModule());
        
        return toResponse(paginate(item -> item.applyPriceRules(priceLists).toJsonFormatted(true)));
    }
    
    @Override
    public Response show(String id) throws Exception
    {
        CatalogItem catalogItem;
        
        // When reference_id is true the item is found by findByIdOrThrow and cast. Otherwise the
        // typed findOrThrow lookup is used. Both throw instead of returning null.
        if (data().optBoolean("reference_id"))
        {
            catalogItem = (CatalogItem) repository().findByIdOrThrow(id);
        }
        
        else
        {
            catalogItem = repository().findOrThrow(id);
        }
        
        // org.json isNull is true for an absent key or a JSON null, so either case passes a null
        // category instead of letting getInt throw. optString gives an empty string when module is
        // absent.
        Integer customerCategoryId = data().isNull("customer_category_id") ? null : data().getInt("customer_category_id");
        String module = data().optString("module");
        
        List priceLists = new PriceListDao().findByCategoryAndModule(customerCategoryId, module);
        
        return jsonResponse(catalogItem.applyPriceRules(priceLists).toJsonFormatted(true));
    }
}
