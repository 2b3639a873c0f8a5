/*
 * Models a postal address read from and written to JSON, normalizing most text fields in its
 * setters and substituting defaults in some getters. Setters cut street, number, district and
 * complement to fixed lengths and keep the zip code only when it passes CepRule. The state setter
 * maps its input to a BrazilianState name, and an empty city or unresolved state falls back to the
 * address in the session settings. Getters return "0" for an empty number and "S/N" for an empty
 * district, and state and federativeUnitAbb each stand in for the other when one is empty. clone
 * merges another address into this one, and fromJson3 and lookup parse JSON through
 * AddressDeserializer.
 */
package core.beerpass.net;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.data.mongo.AppSessionDao;
import core.deserializers.AddressDeserializer;
import core.enums.BrazilianState;
import core.json.AddressSerializer;
import core.model.JsonModel;
import app.system.FormatUtils;
import app.validation.rule.CepRule;

public class Address  implements JsonModel<Address> {

    public Address() {

    }

    @ExportedField
    @SerializedName("id")
    private String id;

    @ExportedField
    @SerializedName("type")
    private String type;

    @ExportedField
    @SerializedName(value = "zip_code")
    private String zipCode; //cep

    @ExportedField
    @SerializedName(value = "street")
    private String street;  //address

    @ExportedField
    @SerializedName(value = "number")
    private String number;

    @ExportedField
    @SerializedName(value = "district")
    private String district;

    @ExportedField
    @SerializedName(value = "complement")
    private String complement;

    @ExportedField
    @SerializedName(value = "id_city")
    private String idCity;

    @ExportedField
    @SerializedName(value = "city")
    private String city; //city

    @ExportedField
    @SerializedName(value = "state")
    private String state; //uf

    @ExportedField
    @SerializedName(value = "ibge_code")
    private String ibgeCode;

    @ExportedField
    @SerializedName(value = "federative_unit_abb")
    private String federativeUnitAbb;

    @ExportedField
    @SerializedName(value = "country")
    private String country;

    @ExportedField
    @SerializedName(value = "latitude")
    private String latitude;

    @ExportedField
    @SerializedName(value = "longitude")
    private String longitude;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * A value that fails CepRule leaves the previous zip code in place. A value that passes is
     * reduced with FormatUtils.digitsOnly before it is stored.
     */
    public void setZipCode(String zipCode) {


        if (new CepRule().isValidCep(zipCode)) {
            this.zipCode = FormatUtils.digitsOnly(zipCode);
        }
    }

    public String getStreet() {
        return street;
    }

    /**
     * Cuts to the first 100 characters before trimming, so the stored value can be shorter than
     * 100. For example, 110 characters whose 100th is a space yield 99. Null is stored as null.
     */
    public void setStreet(String street) {
        if (street != null) {
            if (street.length() > 100) {
                street = street.substring(0, 100);
            }
            street = street.trim();
        }

        this.street = street;
    }

    /**
     * An empty or null number reads as "0", which clone treats as a missing number.
     */
    public String getNumber() {
        if (FormatUtils.isEmptyText(this.number)) {
            return "0";
        }
        return this.number;
    }

    /**
     * Trims first, then turns empty or null into "0", then cuts to 60 characters and trims again.
     * So "  12 " becomes "12" and null becomes "0". Null has to be replaced before the length
     * check, which would otherwise dereference it.
     */
    public void setNumber(String number) {

        if (!FormatUtils.isEmptyText(number)) {
            number = number.trim();
        }

        if (FormatUtils.isEmptyText(number)) {
            number = "0";
        }

        if (number.length() > 60) {
            number = number.substring(0, 60).trim();
        }

        this.number = number;
    }

    /**
     * An empty district reads as "S/N", the same placeholder the setter stores and clone treats as
     * missing.
     */
    public String getDistrict() {
        if (FormatUtils.isEmptyText(this.district)) {
            return "S/N";
        }
        return this.district;
    }

    /**
     * Cuts to 80 characters, trims, and stores "S/N" for null or for a value that trims to empty.
     */
    public void setDistrict(String district) {
        if (district != null) {
            if (district.length() > 80) {
                district = district.substring(0, 80);
            }
            district = district.trim();
        }

        if (FormatUtils.isEmptyText(district)) {
            district = "S/N";
        }

        this.district = district;
    }

    public String getComplement() {
        return complement;
    }

    /**
     * Cuts to 255 characters, then trims. Null is kept as null.
     */
    public void setComplement(String complement) {
        if (complement != null) {
            if (complement.length() > 255) {
                complement = complement.substring(0, 255);
            }
            complement = complement.trim();
        }
        this.complement = complement;
    }

    /**
     * Capped form for output, limited to 50 characters. A 255-character complement yields its
     * first 50 characters, trimmed, while null and "" come back unchanged.
     */
    public String getTrimmedComplement() {
        if (this.complement == null || this.complement.isEmpty()) {
            return this.complement;
        }

        if (this.complement.length() > 50) {
            return this.complement.substring(0, 50).trim();
        }
        return this.complement.trim();
    }

    public String getIdCity() {
        return idCity;
    }

    public void setIdCity(String idCity) {
        this.idCity = idCity;
    }

    public String getCity() {
        return city;
    }

    /**
     * An empty city is replaced with the city of the address in the session's settings group, read
     * through a new AppSessionDao on each such call.
     */
    public void setCity(String city) {
        if (FormatUtils.isEmptyText(city)) {
            city = new AppSessionDao().getSettingsGroup().getAddress().getCity();
        }
        this.city = city;
    }

    /**
     * Falls back to federativeUnitAbb when state is empty, and getFederativeUnitAbb falls back the
     * other way. Each defers only when the other is non-empty, so the two never call each other in
     * a loop.
     */
    public String getState() {
        if (FormatUtils.isEmptyText(this.state) && !FormatUtils.isEmptyText(this.federativeUnitAbb)) {
            return getFederativeUnitAbb();
        }
        return state;
    }

    /**
     * Strips a "BR-" prefix, so "BR-SP" is parsed as "SP". It then tries BrazilianState.parse and,
     * failing that, BrazilianState.fromName, and stores the matched constant's name. If neither
     * yields a state, the state of the session settings' address is used instead.
     */
    public void setState(String state) {

        if (!FormatUtils.isEmptyText(state)) {
            state = state.replace("BR-", "");
        }
        BrazilianState brs = BrazilianState.parse(state);

        if (!FormatUtils.isNull(brs)) {
            state = brs.name();
        } else {

            brs = BrazilianState.fromName(state);
            if (FormatUtils.isNull(brs)) {
                state = null;
            } else {
                state = brs.name();
            }
        }

        // State is null here when neither lookup matched the input.
        if (FormatUtils.isEmptyText(state)) {
            state = new AppSessionDao().getSettingsGroup().getAddress().getState();
        }
        this.state = state;
    }

    public String getIbgeCode() {
        return ibgeCode;
    }

    public void setIbgeCode(String ibgeCode) {
        this.ibgeCode = ibgeCode;
    }

    /**
     * Mirror of the fallback in getState.
     */
    public String getFederativeUnitAbb() {
        if (FormatUtils.isEmptyText(this.federativeUnitAbb) && !FormatUtils.isEmptyText(this.state)) {
            return getState();
        }
        return federativeUnitAbb;
    }

    public void setFederativeUnitAbb(String federativeUnitAbb) {
        this.federativeUnitAbb = federativeUnitAbb;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Both checks go through getFederativeUnitAbb, so an address with only state set still
     * matches. For example, state "SP" with no abbreviation gives true.
     */
    public boolean isSaoPaulo() {
        return "SP".equals(getFederativeUnitAbb());
    }

    public boolean isCeara() {
        return "CE".equals(getFederativeUnitAbb());
    }

    /**
     * Fills each blank field of this address from other and returns this, leaving other unchanged.
     * Because the checks use the getters, a number of "0" and a district of "S/N" count as blank.
     * Copied values pass back through the setters, so text is cut again, and an empty copied city
     * or unmatched state again falls back to session settings.
     */
    public Address clone(Address other) {

        if (FormatUtils.isEmptyText(this.getZipCode())) {
            this.setZipCode(other.getZipCode());
        }

        if (FormatUtils.isEmptyText(this.getStreet())) {
            this.setStreet(other.getStreet());
        }

        if ("0".equals(this.getNumber())) {
            this.setNumber(other.getNumber());
        }

        if ("S/N".equals(this.getDistrict())) {
            this.setDistrict(other.getDistrict());
        }

        if (FormatUtils.isEmptyText(this.getComplement())) {
            this.setComplement(other.getComplement());
        }


        if (FormatUtils.isEmptyText(this.getIdCity())) {
            this.setIdCity(other.getIdCity());
        }

        if (FormatUtils.isEmptyText(this.getCity())) {
            this.setCity(other.getCity());
        }

        if (FormatUtils.isEmptyText(this.getState())) {
            this.setState(other.getState());
        }

        if (FormatUtils.isEmptyText(this.getIbgeCode())) {
            this.setIbgeCode(other.getIbgeCode());
        }

        if (FormatUtils.isEmptyText(this.getFederativeUnitAbb())) {
            this.setFederativeUnitAbb(other.getFederativeUnitAbb());
        }

        if (FormatUtils.isEmptyText(this.getCountry())) {
            this.setCountry(other.getCountry());
        }

        // Coordinates are copied as a pair when either one is missing, so a lone latitude is
        // replaced together with the longitude, even by nulls from other.
        if (FormatUtils.isEmptyText(this.getLatitude()) || FormatUtils.isEmptyText(this.getLongitude())) {
            this.setLatitude(other.getLatitude());
            this.setLongitude(other.getLongitude());
        }


        return this;
    }


    /**
     * Delegates to AddressSerializer, passing null for the type and context arguments.
     */
    @Override
    public JsonElement toJsonElement() {
        return new AddressSerializer().serialize(this, null, null);
    }

    /**
     * Builds a Gson instance with AddressDeserializer registered for this object's runtime class
     * and returns a newly parsed address. The receiver's own fields are not touched.
     */
    public Address fromJson3(String json) {

        Address addr = new GsonBuilder()
                .registerTypeAdapter(this.getClass(), new AddressDeserializer())
                .create()
                .fromJson(json, this.getClass());
        return addr;
    }

    /**
     * Requires a non-empty street, district, city and number. These are read through the getters,
     * so the "S/N" and "0" defaults they apply count as present.
     */
    public boolean isComplete() {

        if (FormatUtils.isEmptyText(this.getStreet())) { //logradouro
            return false;
        }

        if (FormatUtils.isEmptyText(this.getDistrict())) { //bairro
            return false;
        }

        if (FormatUtils.isEmptyText(this.getCity())) { //cidade
            return false;
        }

        if (FormatUtils.isEmptyText(this.getNumber())) {
            return false;
        }
        return true;
    }

    /**
     * Lookup here parses s as JSON through fromJson3.
     */
    @Override
    public Address lookup(String s) {
        return fromJson3(s);
    }

}
