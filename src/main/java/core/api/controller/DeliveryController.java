/*
 * Exposes delivery sales. show returns one sale as JSON. store numbers and saves a new delivery
 * sale, then announces and prints it. update merges request data into an open sale and, when the
 * delivery is being closed, runs the voucher, payment, stock and credit steps before saving; any
 * failure in that block rolls back through SaleController and is rethrown. After saving, update
 * pushes POS jobs, mirrors the sale's products onto its KDS order, and sends socket, logistics and
 * order-manager updates.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.async.SalePrintThread;
import core.beerpass.net.Address;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.enums.EventType;
import core.enums.OrderType;
import core.logistics.LogisticsIntegrationFactory;
import core.invoice.model.InvoiceSequence;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.jobs.api.KdsStoreJob;
import core.jobs.api.SaleCustomerCreditStoreJob;
import core.jobs.api.SaleStoreJob;
import core.jobs.api.WithdrawVoucherJob;
import core.integration3.IntegrationFactory;
import core.messaging.Response;
import core.data.model.pos.PosStatus;
import core.model.stock.ProductStock;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.queue.JobSubmitter;
import core.service.ProductService;
import core.sync.OrderManager;
import core.sync.runner.ThrowingAction;
import core.sync.runner.ThrowingJob;
import app.system.FormatUtils;
import app.system.MessageSender;
import exceptions.ValidationException;
import exceptions.ValidationException2;

import java.util.List;
import java.util.Map;

/**
 * REST para Sales
 *
 * <p><strong>Endpoints:</strong></p>
 * <ul>
 *   <li>GET - Buscar sale by unique_id</li>
 *   <li>POST - Criar sale</li>
 *   <li>PUT - Atualizar sale by unique_id</li>
 * </ul>
 */
public class DeliveryController extends BaseController {
  private final SaleDao saleRepository = new SaleDao();

  @Override
  public Response show(String uniqueId)
      throws Exception {
    return jsonResponse(saleRepository.getById(uniqueId).toJsonString(false));
  }

  @Override
  @MethodHandler(processor = Sale.class)
  public void store() throws Exception {
    // ✅ Processa sale
    final Sale sale = (Sale) request();
    // The duplicate check, numbering, payment merge and save run together inside
    // ThrowingAction.run; the socket event and the print thread come after it.
    ThrowingAction.run(() -> {
      // ✅ Verificando se sale já existe
      if (saleRepository.existsById(sale.getKey())) {
        throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
      }

      // ✅ Número da Sale
      sale.setNumber(InvoiceSequence.nextNumber(resolvePresenter().getGeneralSetting(), OrderType.DELIVERY));

      // ✅ Gerando pagamentos unificados
      sale.mergeCashPayments();
      // initializeNewSale and stampCreation are chained onto the same sale object before it is
      // saved.
      saleRepository.saveSale(sale.initializeNewSale().stampCreation());
    });

    // ✅ Emitindo evento socket
    sale.sendEventSimple(client().getId(), EventType.PDV_NEW_DELIVERY.toString());

    // ✅ Imprime Comanda
    new SalePrintThread(sale).setSocket(client().getSocket()).start();
  }

  @Override
  @MethodHandler(processor = Sale.class)
  public void update(String uniqueId) throws Exception {
    ThrowingAction.run(() -> {
      final Sale actual = saleRepository.getById(uniqueId);
      // ✅ Validando sale
      if (!actual.isStatusOpen() || !actual.isDeliveryEndAfter()) {
        throw new ValidationException("Pedido cancelado ou finalizado.");
      }

      // ✅ Buscando dados existente
      Sale sale = actual;
      // When fillFrom returns false, the action ends here without saving or emitting events.
      if (!sale.fillFrom(data())) {
        return;
      }

      // If the request has no address object, the stored address is cleared rather than kept.
      if (data().optJSONObject("address") == null) {
        sale.setAddress((Address)null);
      }

      if (!sale.isValid() || sale.isStatusCanceled()) {
        throw new ValidationException2("sale invalid");
      }

      // ✅ Atualizando sale fechada ✅ Confirmando sale fechada
      if (sale.isStatusClosed() && sale.isDeliveryEndAfter()) {
        throw new ValidationException2("sale invalid");
      }

      // ✅ MERGE CASH PAYMENTS
      sale.mergeCashPayments();

      // These are declared outside the try so the catch can pass whatever was produced so far to
      // rollbackSale; any still null mean that step never ran.
      PosStatus posStatus = null;
      List consumed = null;
      List rollbackStocks = null;
      List productStocks = null;
      try {
        // The closing branch runs when the merged data clears isDeliveryEndAfter. It requires a
        // closed status, binds the POS status and marks the sale as a sale.
        if (!sale.isDeliveryEndAfter()) {
          if (!sale.isStatusClosed()) {
            throw new ValidationException2("sale invalid");
          }
          posStatus = new PointOfSaleRepository().getPosStatus(sale.getPosStatusId());
          // ✅ Atualizando dados carimbados
          sale.setPosId(posStatus.getId());
          sale.setSale(true);
          // ✅ Envio para 3tap para ativação voucher
          if (sale.hasVoucherPayment()) {
            // When the integration accepts the sale, is_sale follows isConfirmAutomaticTap.
            // Otherwise an offline POS fails with a message, and an online one must pass
            // requireCloudConnection.
            if (new IntegrationFactory().sendSale(sale)) {
              sale.setSale(sale.isConfirmAutomaticTap()); // ✅ Alterando flag is_sale
            } else {
              if (posStatus.isOffline()) {
                throw new ValidationException("Verifique a conexão de internet no servidor para realizar a operação.");
              }
              
              FormatUtils.requireCloudConnection();
            }
          }

          // ✅ Verificando pagamentos cartão presente e cashback
          final Map payloadMap = sale.buildPayloadMap();
          // An empty payload map skips the voucher withdrawal; the customer id passed is null when
          // the sale has no customer.
          if (!payloadMap.isEmpty()) {
            // ✅ Executando job para débito do cartão voucher
            new WithdrawVoucherJob(sale.getCustomer() == null ? null : sale.getCustomer().getId(), payloadMap).run();
          }

          // ✅ Consumindo estoque de produtos
          consumed = SaleController.persistAllItems(sale);

          // ✅ Caso for incluir como devolução, restaura estoques
          rollbackStocks = SaleController.persistPayments(sale);

          // ✅ Salvando sale
          sale.persist();
        }

        // generateUnits and item numbering run in both branches, not only when closing.
        SaleController.generateUnits(sale);

        // ✅ Atribuindo números sequenciais dos itens
        sale.assignItemNumbers();

        // ✅ Registrando crédito fiado
        if (!sale.isDeliveryEndAfter() && sale.requiresManagerApproval()) {
          String posStatusId = sale.getPosStatusId();
          assert posStatus != null;
          // ✅ Atualizando approver
          sale.setPosStatusId(posStatus.getUniqueId());
          SaleCustomerCreditStoreJob job = new SaleCustomerCreditStoreJob(sale);
          if (!job.run()) {
            throw new ValidationException(job.getMessage());
          }
          // ✅ Atualizando prazo de pagamentos
          sale = job.getSale();
          sale.setPosStatusId(posStatusId);
        }

        // ✅ Retirada de estoque (apenas se for Sale e não veio do 3tap)
        if (!FormatUtils.isNull(posStatus)
            && sale.isSale()
            && !sale.hasSourceTap()
            && new AppSessionDao().getSettingsFlags().isStockRestrictionActive()) {
          final ProductService productService = new ProductService();
          productStocks = productService.takeFromStock(sale.getSplitProducts(), false);
        }
        
        // The updatedAt of the saved sale is the timestamp the KDS step below uses as its
        // inclusion mark.
        saleRepository.saveSale(sale.stampUpdate());

      } catch (Exception e) {
        // Any exception in the block rolls back consumed items, payment stocks and taken stock,
        // then is rethrown to ThrowingAction.
        SaleController.rollbackSale(sale, productStocks, rollbackStocks, consumed);
        throw e;
      }

      // ✅ Atualizando / criando sale Job no Server
      if (posStatus != null && !sale.requiresManagerApproval() && sale.isSale()) {
        new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toDeepJson()), "pos");
        MessageSender.sendPosStatusUpdate(client().getId());
        OrderManager.pushPosOrder(sale.getPosStatusDetailInfo());
      }

      // ✅  Emitindo/Gerando sale para Kds
      try {
        final Sale finalSale = sale;
        // KDS sync has its own try, so a failure there is printed and does not stop the events
        // that follow.
        ThrowingJob.run( () ->  {
          final KdsRepository kdsRepository = new KdsRepository();
          final Order kdsOrder = kdsRepository.findByOriginId(finalSale.getKey());
          // An inactive KDS order is left untouched.
          if (!kdsOrder.isActive()) return;

          // ✅ Adicionando histórico do pedido
          final OrderStatusHistory statusHistory = new OrderStatusHistory();
          statusHistory.setStatus("UPDATED");
          statusHistory.setAppId(finalSale.getAppId());
          statusHistory.setAppName(finalSale.getAppName());
          // This UPDATED entry is the template copied for the CANCELED and next-status entries, so
          // all of them share its app and timestamp.
          statusHistory.setCreatedAt(finalSale.getUpdatedAt());

          kdsOrder.getHistory().add(statusHistory);
          for (Product product : finalSale.getExpandedProducts()) {
            // Each incoming product is stamped with the sale's updatedAt; the cancel pass below
            // relies on this mark.
            product.setIncludedAt(finalSale.getUpdatedAt());

            // ✅ Atualizando dados pedido
            boolean found = false;
            for (int i = 0; i < kdsOrder.getProducts().size(); i++) {
              Product prod = (Product) kdsOrder.getProducts().get(i);
              // Products match by offline sale product id. An inactive or final match is kept as
              // it is; otherwise the incoming product replaces it and keeps the existing KDS
              // status and history.
              if (prod.getOfflineSaleProductId().equals(product.getOfflineSaleProductId())) {
                found = true;
                // ✅ Mantendo status + histórico
                if (!prod.isActive() || prod.isFinalStatus()) {
                  break;
                }

                // ✅ Atualizando item
                Product updatedItem = (Product) prod.copy();
                product.setKdsStatus(updatedItem.getKdsStatus());
                product.setKdsHistory(updatedItem.getKdsHistory());
                kdsOrder.getProducts().set(i, product);
              }
            }

            // ✅ Adicionando novos produtos
            if (!found) {
              // Products with no match are appended as new KDS items.
              kdsOrder.getProducts().add(product);
            }
          }

          // ✅ Cancelando itens não existentes na delivery
          for (Product prod : kdsOrder.getProducts()) {
            // Active, non-final items whose includedAt is set but differs from this update's
            // timestamp were left out of the sale, so they get a CANCELED entry and status.
            // Example: an item included at t1 and missing from the update at t2 is canceled, while
            // items with an empty includedAt are skipped.
            if (!prod.isActive() || prod.isFinalStatus()) continue;
            if (FormatUtils.isEmptyText(prod.getIncludedAt())
                || prod.getIncludedAt().equals(finalSale.getUpdatedAt())) continue;

            OrderStatusHistory canceledHistory = (OrderStatusHistory) statusHistory.copy();
            canceledHistory.setStatus("CANCELED");

            prod.getKdsHistory().add(canceledHistory);
            prod.setKdsStatus(canceledHistory.getStatus());
          }

          kdsOrder.normalizeItems();

          // ✅ Alterando status do pedido
          String status = kdsOrder.nextPendingStatus();
          if (!FormatUtils.isEmptyText(status)) {
            // ✅ Adicionando Histórico
            OrderStatusHistory history = (OrderStatusHistory) statusHistory.copy();
            history.setStatus(status);

            kdsOrder.getHistory().add(history);
            kdsOrder.setStatus(status);
          }

          kdsOrder.setUpdatedAt(finalSale.getUpdatedAt());
          kdsRepository.saveOrder(kdsOrder);

          // A finished order is also submitted as a KdsStoreJob to the pos queue after it is
          // saved.
          if (kdsOrder.isFinished()) {
            new JobSubmitter(new KdsStoreJob(kdsOrder.getKey(), kdsOrder.toJson4()), "pos");
          }

          kdsOrder.sendEvent(client().getId(), EventType.UPDATED);
        });
      } catch (Exception e) {
        // The exception is printed rather than rethrown, so the delivery update goes on even when
        // a KDS step fails.
        e.printStackTrace();
      }

      // ✅ Emitindo evento socket
      sale.sendEventSimple(client().getId(), EventType.PDV_UPDATE_DELIVERY.toString());
      // ✅ Atualizando status
      LogisticsIntegrationFactory.syncOrderStatus(sale);
      OrderManager.pushSale(sale);
      // ✅ Persistindo dados
      if (!FormatUtils.isNull(productStocks) && !productStocks.isEmpty()) {
        ((ProductStock) productStocks.get(0)).exportToFile(client().getId(), productStocks);
      }
    });
  }
}
