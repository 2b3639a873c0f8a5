/*
 * Carries a command or raw data for a sat terminal, together with the target device configuration
 * and a key, and checks that enough is present to send.
 */
package core.request;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.enums.SatCommand;
import core.model.JsonModel;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Representing a request command to sat terminal.
 */
@Getter
public class TerminalCommand implements JsonModel<TerminalCommand> {

    /**
     * Sat terminal device information.
     */
    @SerializedName("config_sat")
    @Setter
    private TerminalDevice configSat;

    /**
     * Its getter is disabled, so the value is read through getCommandKey.
     */
    @SerializedName("key")
    @Getter(AccessLevel.NONE)
    @Setter
    private String key;

    @SerializedName("command")
    @Getter(AccessLevel.NONE)
    private String command;

    @SerializedName("data")
    @Getter(AccessLevel.NONE)
    @Setter
    private String data;

    /**
     * This is a primitive, so it reads false when it is not set.
     */
    @SerializedName("internal_request")
    @Setter
    private boolean internalRequest;

    public String getCommandKey() {
        return key;
    }

    /**
     * An empty command yields null without calling SatCommand.fromName.
     */
    public SatCommand getParsedCommand() {
        return FormatUtils.isEmptyText(command) ? null : SatCommand.fromName(command);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Gets the data text with all non-ASCII characters removed.
     *
     * @return Ascii chars only data text.
     */
    public String getAsciiData() {
        return data == null ? null : data.replaceAll("[^\\p{ASCII}]", "");
    }

    @Override
    public boolean isValid() {
        if (configSat == null) return false;
        // configSat is required, plus at least one of command or data.
        return !FormatUtils.isEmptyText(command) || !FormatUtils.isEmptyText(data);
    }
}
