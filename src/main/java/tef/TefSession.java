/*
 * Describes one step that a gateway asks the caller to handle: what to show, what input is wanted
 * and its limits, and the answer. TefManager.processOperations passes each session from
 * nextOperation to the handler. It uses waitingInput to choose between flushing the gateway and
 * sending the handler's answer. Integer fields are boxed, so null means the gateway left them
 * unset.
 */
package tef;

import java.util.Map;

public class TefSession {
    /**
     * done and finished are separate flags, each with its own accessors; nothing here links them.
     */
    private boolean done;
    private TefInteractionType operation;
    private String input;
    private String message;
    private String prompt;
    private boolean finished;
    private Integer maxLength;
    private Integer minLength;
    private Integer columns;
    private Integer rows;
    private Integer timeoutSeconds;
    private boolean confirmed;
    private Integer statusCode;
    /**
     * This field has no setter; it changes only in setOperation and stays false until then. So a
     * session without an operation sends the handler's answer to the gateway.
     */
    private boolean waitingInput;
    private String label;
    private boolean visible;
    private String footer;
    private String header;
    private Integer selection;
    private boolean printable;
    private String title;
    private String option;
    private Integer sessionId;
    private String extra;
    private Integer attempts;
    /**
     * Key and value types are left open, so readers must cast entries themselves.
     */
    private Map<?, ?> data;

    /**
     * processOperations reads this after the handler returns, so a handler that calls setOperation
     * changes how its own answer is used.
     */
    public boolean isWaitingInput() {
        return waitingInput;
    }

    public TefInteractionType getOperation() {
        return operation;
    }

    /**
     * Also derives waitingInput, so the operation must be set before TefManager reads the session.
     */
    public void setOperation(final TefInteractionType operation) {
        this.operation = operation;

        // True for every type other than MENU, BARCODE, TYPED and USERAUTH. A MENU step gives
        // false, so the handler's answer reaches processOperation; any other type gives true, and
        // processOperations flushes the gateway instead.
        final boolean disableInput =
                (
                        operation != TefInteractionType.MENU &&
                                operation != TefInteractionType.BARCODE &&
                                operation != TefInteractionType.TYPED &&
                                operation != TefInteractionType.USERAUTH
                );

        this.waitingInput = disableInput;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(Integer timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getColumns() {
        return columns;
    }

    public void setColumns(Integer columns) {
        this.columns = columns;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public Integer getSelection() {
        return selection;
    }

    public void setSelection(Integer selection) {
        this.selection = selection;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public Map<?, ?> getData() {
        return data;
    }

    /**
     * Stores the given map itself, so later changes to that map show through getData.
     */
    public void setData(Map<?, ?> data) {
        this.data = data;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
