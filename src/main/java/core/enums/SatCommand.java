package core.enums;

public enum SatCommand {
    SALE,
    CANCEL,
    ACTIVE,
    CONSULT,
    CONSULT_STATUS,
    ASSOCIATE,
    UPDATE,
    LOGS,
    BLOCK,
    UNLOCK,
    TEST_END_TO_END;

    public static SatCommand fromName(String name) {
        for (SatCommand command : values()) {
            if (command.name().equalsIgnoreCase(name)) return command;
        }
        return null;
    }
}
