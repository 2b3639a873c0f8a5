package core.integration2;

/**
 * Integration that looks up a barcode read at the point of sale.
 */
public interface BarcodeIntegration {

	void invoke(String code, boolean update) throws Exception;
}
