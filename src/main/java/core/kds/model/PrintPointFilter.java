package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class PrintPointFilter implements Filter<PrintPointFilter> {

    @SerializedName("command_types")
    private List<String> commandTypes;

    @SerializedName("label_printer")
    private Boolean labelPrinter;

    @SerializedName("balance")
    private boolean balance;

    @SerializedName("name")
    private String name;

    public List<String> getCommandTypes() {
        if (FormatUtils.isNull(commandTypes))
            commandTypes = new ArrayList<>();
        return commandTypes;
    }

    public Boolean getLabelPrinter() {
        return labelPrinter;
    }

    public boolean isLabelPrinterIncluded() {
        return Boolean.TRUE.equals(labelPrinter);
    }

    public boolean isBalanceIncluded() {
        return balance;
    }

    public String getName() {
        return name;
    }
}
