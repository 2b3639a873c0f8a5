/*
 * Holds a sale's products and combos as parsed from JSON and checks them. Each list is created
 * empty on its first read, so the getters never return null.
 */
package core.model.combo;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

public class SaleItems implements JsonModel<SaleItems> {

	@SerializedName("products")
	@Validate(required = true, type = FieldType.ARRAY)
	private List<Product> products;

	@SerializedName("combos")
	@Validate(required = true, type = FieldType.ARRAY)
	private List<Combo> combos;

	public List<Product> getProducts() {
		if (FormatUtils.isNull(products)) {
			products = new ArrayList<>();
		}

		return products;
	}

	public List<Combo> getCombos() {
		if (FormatUtils.isNull(combos)) {
			combos = new ArrayList<>();
		}
		return combos;
	}

	@Override
	public boolean isValid() {
		boolean result = true;

		// Either list may be empty alone, but both empty makes the whole set invalid.
		if (getProducts().isEmpty() && getCombos().isEmpty()) {
			return false;
		}

		// Validity also needs every product and every combo to be valid, so the first invalid
		// entry returns false.
		for (Product product : getProducts()) {
			if (!product.isValid()) {
				return false;
			}
		}

		for (Combo combo : getCombos()) {
			if (!combo.isValid()) {
				return false;
			}
		}

		return result;
	}

}
