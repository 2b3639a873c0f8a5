/*
 * Holds a company's config, address and integrations from JSON and flattens the address into
 * single-value getters. Each of those getters returns null when no address was sent.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import core.model.JsonModel;

public class Company implements JsonModel<Company> {

    @SerializedName("config")
    private CompanyConfig config;

    @SerializedName("address")
    private Address address;

    @SerializedName("integrations")
    private List<Integration> integrations;

    public CompanyConfig getConfig() {
        return config;
    }

    /**
     * Same field as getConfig.
     */
    public CompanyConfig getCompanyConfig() {
        return config;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Creates and stores an empty list on the first call when the key was absent, so items a
     * caller adds are seen on later calls.
     */
    public List<Integration> getIntegrations() {
        if (integrations == null) {
            integrations = new ArrayList<>();
        }
        return integrations;
    }

    // Endereço da empresa em campos simples, como os emissores fiscais leem

    public String getState() {
        // Goes through Address.getState, so an empty state may come back as the federative unit
        // abbreviation.
        return address == null ? null : address.getState();
    }

    public String getCityCode() {
        return address == null ? null : address.getIbgeCode();
    }

    public String getCityName() {
        return address == null ? null : address.getCity();
    }

    public String getZip() {
        return address == null ? null : address.getZipCode();
    }

    public String getDistrict() {
        return address == null ? null : address.getDistrict();
    }

    public String getStreet() {
        return address == null ? null : address.getStreet();
    }

    public String getNumber() {
        // Without an address this is null, not the "0" that Address.getNumber gives for an empty
        // number.
        return address == null ? null : address.getNumber();
    }

    public String getComplement() {
        return address == null ? null : address.getComplement();
    }

    public String getComplementText() {
        // Uses the 50-character form of the complement, unlike getComplement.
        return address == null ? null : address.getTrimmedComplement();
    }
}
