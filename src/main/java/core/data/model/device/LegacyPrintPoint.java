package core.data.model.device;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import app.system.FormatUtils;
import balance.BalanceConfig;
import balance.Model;
import balance.RetryingBalance;
import core.json.PrintPointBalanceSerializer;
import core.printer.model.PrintPoint;

/**
 * Ponto de impressão de balança: o mesmo documento da coleção printPoints, lido com os dados da balança.
 * O nome é a descrição da porta serial e a porta é o dispositivo (COM3, /dev/ttyS0).
 */
public class LegacyPrintPoint extends PrintPoint {

    public Model getModel() {
        return Model.fromLabel(getPrinterModel());
    }

    @Override
    public boolean isValid() {
        return !FormatUtils.isEmptyText(getManufacturer()) && !FormatUtils.isEmptyText(getCommunicationType());
    }

    public LegacyPrintPoint fromBalance(BalanceConfig balance) {
        setName(balance.getPort());
        setPort(balance.getLabel());
        setManufacturer(balance.getManufacturer() == null ? null : balance.getManufacturer().getDisplayName());
        setPrinterModel(balance.getModel() == null ? null : balance.getModel().getLabel());
        setCommunicationType(balance.getConnectionType() == null ? null : balance.getConnectionType().name());
        setBaudrate(String.valueOf(balance.getBaudRate()));
        setParity(String.valueOf(balance.getParity()));
        setDataBits(String.valueOf(balance.getDataBits()));
        setUniqueStopBit(balance.isActive());
        return this;
    }

    /**
     * Balança configurada com este ponto e com o driver do fabricante já escolhido.
     */
    public RetryingBalance toBalance() throws Exception {
        RetryingBalance balance = new RetryingBalance();
        balance.setPort(getName());
        balance.setLabel(getPort());
        balance.setManufacturerName(getManufacturer());
        balance.setModelName(getPrinterModel());
        balance.setConnectionTypeName(getCommunicationType());
        balance.setBaudRate(FormatUtils.parseIntegerOrNull(getBaudrate()));
        balance.setParity(FormatUtils.parseIntegerOrNull(getParity()));
        balance.setDataBits(FormatUtils.parseIntegerOrNull(getDatabits()));
        balance.setActive(Boolean.TRUE.equals(isUniqueStopBit()));
        balance.connect(getManufacturer(), getCommunicationType());
        return balance;
    }

    @Override
    public JsonElement toJsonElement() {
        return new PrintPointBalanceSerializer().toJson(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new PrintPointBalanceSerializer()).serializeNulls().create().toJson(this);
    }
}
