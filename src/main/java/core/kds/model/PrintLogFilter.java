package core.kds.model;

public class PrintLogFilter implements Filter<PrintLogFilter> {
}
