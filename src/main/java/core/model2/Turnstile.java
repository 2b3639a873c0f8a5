/*
 * Holds a turnstile's connection settings as a JsonModel stored under the label "turnstiles" and
 * keyed by its unique id. withDefaults fills in the manufacturer and port. initialize stamps
 * updated_at, fills created_at when it is empty, and generates a unique id when none is set.
 * requireInstance runs initialize, so every object passing through it gets these stamps.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.annotations.FieldFlag;
import core.model.JsonModel;

import exceptions.ApiException;

import telviza.TurnstileVendor;

public class Turnstile implements JsonModel<Turnstile> {

    @FieldFlag
    @SerializedName("unique_id")
    private String uniqueId;
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("ip")
    private String ip;
    /**
     * This is a boxed Integer, so an unset port stays null until withDefaults puts in 3000.
     */
    @SerializedName("port")
    private Integer port;
    @SerializedName("amount_command")
    private Integer amountCommand;
    @SerializedName("sync_cards")
    private boolean syncCards;
    @SerializedName("has_safe")
    private boolean hasSafe;
    @FieldFlag
    @SerializedName("created_at")
    private String createdAt;
    @FieldFlag
    @SerializedName("updated_at")
    private String updatedAt;
    @FieldFlag
    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getLabel() {
        return "turnstiles";
    }

    @Override
    public String getKey() {
        return this.uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getAmountCommand() {
        return amountCommand;
    }

    public void setAmountCommand(Integer amountCommand) {
        this.amountCommand = amountCommand;
    }

    public boolean isSyncCards() {
        return syncCards;
    }

    public void setSyncCards(boolean syncCards) {
        this.syncCards = syncCards;
    }

    public boolean isHasSafe() {
        return hasSafe;
    }

    public void setHasSafe(boolean hasSafe) {
        this.hasSafe = hasSafe;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Overwrites manufacturer and port even when they are already set, so call it before applying
     * values from input, not after.
     */
    public Turnstile withDefaults() {
        setManufacturer(TurnstileVendor.HENRY.name());
        setPort(3000);
        return this;
    }

    public Turnstile initialize() {
        // updated_at is refreshed on every call, while created_at copies it only when empty. A
        // first call gives both fields the same time, and later calls move only updated_at.
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        if (FormatUtils.isEmptyText(getCreatedAt())) {
            setCreatedAt(getUpdatedAt());
        }
        // An existing id is kept, so repeated calls never change the key.
        if (FormatUtils.isEmptyText(getKey())) {
            setUniqueId(FormatUtils.randomUuid());
        }
        return this;
    }

    @Override
    public Turnstile requireInstance() throws ApiException {
        return initialize();
    }

}
