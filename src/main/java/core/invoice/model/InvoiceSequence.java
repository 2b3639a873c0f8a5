/*
 * Issues sale numbers and records each issued number as a sequence document. nextNumber picks a
 * sequence type from the store's sale-number settings and the order type, asks NumberDao for
 * either a random number or the next number of that type, then stores a fresh record holding it
 * and returns the number. initializeNew gives a record a new random UUID id and equal created and
 * updated timestamps.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.SaleNumberSettings;
import core.beerpass.net.StoreSetup;
import core.data.mongo.NumberDao;
import core.enums.OrderType;
import core.model.JsonModel;
import app.system.FormatUtils;

import java.util.UUID;

public class InvoiceSequence implements JsonModel<InvoiceSequence> {
    
    @SerializedName(value = "_id")
    private String id;

    @SerializedName(value = "type")
    private String type;

    @SerializedName(value = "number")
    private int number;

    @SerializedName(value = "createdAt")
    private String createdAt;

    @SerializedName(value = "updatedAt")
    private String updatedAt;

    /**
     * Synchronized on the class, so calls inside one JVM run one at a time from reading the
     * settings to inserting the record.
     */
    public synchronized static int nextNumber(StoreSetup store, OrderType orderType) {

        SaleNumberSettings saleNumberSettings = store.getSetting().getSaleNumber();
        boolean diffSaleNumber = saleNumberSettings.isFlgDiffSaleNumber();

        // Example: a delivery order with the separate-number flag off gets NORMAL's toString as
        // its type, so it shares the normal sequence.
        InvoiceSequence sequence = new InvoiceSequence();

        // delivery orders use their own sequence only when enabled
        sequence.setType((OrderType.DELIVERY.equals(orderType) && diffSaleNumber ? OrderType.DELIVERY : OrderType.NORMAL).toString());

        final int min = 0;
        final int max = 0;

        // The type must be set before the DAO calls below, since each of them takes it as its key.
        NumberDao sequenceDao = new NumberDao();
        sequenceDao.trimByType(sequence.getType());

        // The random flag comes from the same settings object; either branch stores its number on
        // the record so the insert saves it.
        if (saleNumberSettings.isFlgRandomSaleNumber()) {
            sequence.setNumber(sequenceDao.generateNumber(sequence.getType(), min, max));
        } else {
            sequence.setNumber(sequenceDao.nextNumber(sequence.getType(), min, max));
        }

        // initializeNew runs just before insert, so each issued number gets its own new id and
        // timestamps.
        sequenceDao.insert(sequence.initializeNew());

        return sequence.getNumber();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    /**
     * Overwrites any existing id, so calling it on a loaded record gives that record a new
     * identity.
     */
    public InvoiceSequence initializeNew() {
        this.id = UUID.randomUUID().toString();
        this.createdAt = FormatUtils.nowDateTimeMillis();
        this.updatedAt = createdAt;
        return this;
    }

    /**
     * Returns this same record after initializeNew, not a copy.
     */
    @Override
    public InvoiceSequence getOriginal() {
        return initializeNew();
    }
}
