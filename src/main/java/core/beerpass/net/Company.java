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

    public Address getAddress() {
        return address;
    }

    public List<Integration> getIntegrations() {
        if (integrations == null) {
            integrations = new ArrayList<>();
        }
        return integrations;
    }
}
