package core.enums;

public enum QueueState {
    FREE,
    BUSY,
    AWAITING_RELEASE
}
