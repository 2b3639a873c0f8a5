/*
 * A street address serialized under the integration's field names. Plain accessors, except that
 * the street number is screened when set.
 */
package core.consumption.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseIntegerOrNull;

public class Address implements JsonModel<Address> {

    @SerializedName("street") private String street;
    @SerializedName("postalcode") private String postalCode;
    @SerializedName("neighborhood") private String neighborhood;
    @SerializedName("number") private String streetNumber;
    @SerializedName("city") private String city;
    @SerializedName("state") private String state;

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getNeighborhood() { return neighborhood; }
    public void setNeighborhood(String neighborhood) { this.neighborhood = neighborhood; }

    public String getStreetNumber() { return streetNumber; }

    // Mantém o número apenas quando ele pode ser lido como inteiro
    public void setStreetNumber(String streetNumber) {
        // A number that parseIntegerOrNull returns null for is stored as null instead of being
        // kept as text. A later getStreetNumber then returns null, not the original string.
        this.streetNumber = isNull((Object) parseIntegerOrNull(streetNumber)) ? null : streetNumber;
    }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
