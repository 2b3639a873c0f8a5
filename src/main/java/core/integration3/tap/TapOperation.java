package core.integration3.tap;

import core.beerpass.net.PosIntegration;
import core.data.mongo.ComboRepository;
import core.data.mongo.ProductDao;
import core.data.repository.customer.CustomerRepository;
import core.invoice.model.Sale;
import core.model.JsonModel;
import core.order.OrderSheet;

/**
 * Base for an operation that builds a Sale request from customer, product and combo repositories
 * and handles an OrderSheet response against a local ConfigurableIntegration record. Until a
 * subclass overrides them, the adjust hooks return their input unchanged and the process hooks
 * return null, so only buildRequest must be implemented. setSettings returns this as T for
 * chaining.
 */
public abstract class TapOperation<T, A extends ConfigurableIntegration<A>> implements JsonModel<T> {

    private PosIntegration settings;

    public T setSettings(PosIntegration settings) {
        this.settings = settings;
        return (T) this;
    }

    public PosIntegration getSettings() {
        return settings;
    }

    public Sale adjustRequest(Sale request) throws Exception {
        return request;
    }

    public T processRequest(Sale request, A local) throws Exception {
        return null;
    }

    public OrderSheet adjustResponse(OrderSheet remote) throws Exception {
        return remote;
    }

    public T processResponse(OrderSheet remote, A local) throws Exception {
        return null;
    }

    public abstract Sale buildRequest(CustomerRepository customerRepository, ProductDao productDao, ComboRepository comboRepository);
}
