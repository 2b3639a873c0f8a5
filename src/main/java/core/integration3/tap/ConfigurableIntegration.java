/*
 * Base for integration records that carry PosIntegration settings and convert to and from a
 * Customer; setSettings returns this cast to T so calls can be chained on the concrete subclass,
 * and the optional label, fallback value and subtitle default to null.
 */
package core.integration3.tap;

import core.beerpass.net.PosIntegration;
import core.model.JsonModel;
import core.data.model.customer.Customer;

public abstract class ConfigurableIntegration<T> implements JsonModel<T> {

    private PosIntegration settings;

    public T setSettings(PosIntegration settings) {
        this.settings = settings;
        return (T) this;
    }

    public PosIntegration getSettings() {
        return settings;
    }

    public abstract T wrapRecord(Customer customer);

    public abstract Customer unwrapRecord(Customer customer);

    public String getLabel2() {
        return null;
    }

    public Double getFallbackValue () {
        return null;
    }

    public String getSubtitle() {
        return null;
    }
}
