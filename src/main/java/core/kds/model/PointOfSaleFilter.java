package core.kds.model;

public class PointOfSaleFilter implements Filter<PointOfSaleFilter> {
}
