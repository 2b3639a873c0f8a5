/*
 * Reconciles a sale's invalid items. The request must supply a replacement for every invalid
 * product and combo, and these are merged with the sale's valid items and saved. After the invalid
 * flag and possibly the pending cancel are cleared, the delivery integration is notified when the
 * source status is active and not finalized, and a socket update is sent.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.SaleDao;
import core.enums.EventType;
import core.integration.DeliveryIntegration;
import core.integration.IntegrationFactory;
import core.integration2.IntegrationProvider;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.invoice.model.SaleItem;
import core.model.combo.SaleItems;
import app.system.FormatUtils;
import exceptions.ValidationException;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

/**
 * REST API for conciliation de produtos.
 *
 * <p><strong>Produtos inválidos:</strong></p>
 * <ul>
 *     <li>Identificados pelo invalid = true</li>
 * </ul>
 *
 * <p><strong>Endpoints:</strong></p>
 * <ul>
 *   <li>PUT - Conciliar produtos</li>
 * </ul>
 */
public class SaleReconciliationController extends BaseController {
  private final SaleDao saleRepository = new SaleDao();

  @Override
  @MethodHandler(processor = SaleItems.class)
  public void update(String uniqueId) throws Exception {
    Sale sale = saleRepository.findById(uniqueId);
    // A canceled sale is rejected unless it is pending cancel.
    if (sale.isStatusCanceled() && !sale.isPendingCancel()) {
      throw new ValidationException("Venda não encontrada");
    }
    if (!sale.isInvalid()) {
      throw new ValidationException("Não há itens para conciliação nesta venda.");
    }

    SaleItems items = (SaleItems) request();
    // The counts must match exactly. For example, a sale with 2 invalid products and 1 invalid
    // combo needs 3 replacement entries in total, split in any way between products and combos.
    if (sale.getProducts().stream().filter(SaleItem::isInvalid).count()
        + sale.getCombos().stream().filter(SaleItem::isInvalid).count()
        != items.getProducts().size() + items.getCombos().size()) {
      throw new ValidationException("É necessário conciliar todos os produtos inválidos.");
    }

    // Valid items keep their order, and the replacements are appended after them.
    List<Product> products = sale.getProducts().stream()
        .filter(v -> !v.isInvalid())
        .collect(Collectors.toList());
    List<Combo> combos = sale.getCombos().stream()
        .filter(v -> !v.isInvalid())
        .collect(Collectors.toList());

    products.addAll(items.getProducts());
    for (Combo combo : items.getCombos()) {
      // Each combo's value is replaced by the decimal parsed from its value text before the
      // comparison.
      BigDecimal comparisionValue = FormatUtils.parseDecimalOrZero(combo.getValueText());
      combo.setValue(comparisionValue);

      BigDecimal currentValue = combo.getValue();
      if (!FormatUtils.isEqualDecimal(currentValue, comparisionValue)) {
        throw new ValidationException(String.format("Combo '%s' com valor %s não foi possível conciliar com %s.",
            combo.getName(),
            FormatUtils.formatCurrency(comparisionValue),
            FormatUtils.formatCurrency(currentValue)));
      }
      combos.add(combo);
    }

    sale.setProducts(products);
    sale.setCombos(combos);
    if (!sale.isValid()) {
      throw new ValidationException("Dados inválidos.");
    }

    sale.setInvalid(false);
    // Pending cancel is cleared when the sale has no take-away, or when it has a cancel record
    // with a non-empty justification.
    if (sale.isPendingCancel() && (!sale.hasTakeAway()
        || !FormatUtils.isNull(sale.getCanceled()) && !sale.getCanceled().getJustification().isEmpty())) {
      sale.setPendingCancel(false);
    }

    // Only the products and combos are written back here.
    saleRepository.updateProductsAndCombos(sale);
    // ✅ Emitindo pedido para o app de delivery
    try {
      DeliveryIntegration integration = IntegrationFactory.createIntegration(sale.getSource(), sale.getSourceType());
      if (!FormatUtils.isNull(integration)
          && integration.isAtOrAfterActiveStatus(sale.getSourceStatus())
          && !integration.isFinalized(sale.getSourceStatus())) {
        IntegrationProvider.notifySalesAsync(sale);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    sale.sendEventSimple(client().getId(), EventType.PDV_UPDATE_DELIVERY.toString());
  }
}
