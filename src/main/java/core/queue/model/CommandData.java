/*
 * Carries a command name and the command text as plain strings under the JSON keys commandName and
 * command. JobOptions holds one of these in its data field, and nothing here validates them.
 */
package core.queue.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class CommandData implements JsonModel<CommandData> {

    @SerializedName("commandName")
    private String commandName;
    @SerializedName("command")
    private String command;

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
