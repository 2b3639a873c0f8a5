package core.kds.model;

public class SatConfigFilter implements Filter<SatConfigFilter> {
}
