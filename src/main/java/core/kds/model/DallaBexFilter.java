package core.kds.model;

public class DallaBexFilter implements Filter<DallaBexFilter> {
}
