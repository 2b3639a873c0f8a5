package core.api.controller;

import core.annotations.MethodHandler;
import core.async.PosPrintThread;
import core.async.PrintThread;
import core.async.PrinterJobThread;
import core.async.ReceiptPrintThread;
import core.async.ReturnPrintThread;
import core.async.SalePrintThread;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.Attribute;
import core.data.model.pos.BillingEntry;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.PointOfSalesDevolutionRepository;
import core.data.mongo.PrintPointDao;
import core.data.mongo.SaleDao;
import core.enums.ReportType;
import core.invoice.model.Devolution;
import core.invoice.model.Sale;
import core.messaging.Response;
import core.model2.AppRegistration;
import core.printer.model.PrintPoint;
import core.receipt.QrCodeReport;
import core.receipt.TestReceipt;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import exceptions.ValidationException2;

import java.net.Socket;

/**
 * Reimpressão de comprovantes (via de cópia), teste de impressão e impressão de QR Code
 */
public class ReprintController extends BaseController {

    private final PointOfSaleRepository posRepository = new PointOfSaleRepository();

    @Override
    @MethodHandler(processor = AppRegistration.class)
    public Response index() throws Exception {
        AppRegistration registration = request();
        if (!registration.isValid()) {
            throw new ValidationException2("invalid reprint");
        }
        Socket socket = client().getSocket();

        switch (ReportType.valueOf(registration.getUpperReprint())) {
            case CLOSING: {
                PosStatus posStatus = posRepository.findPosStatus(registration.getId());
                if (posStatus == null) throw new NotFoundException("pos status");
                PosPrintThread thread = new PosPrintThread(posStatus).setSocket(socket);
                thread.setReprint(true);
                return storeResponse(thread.printPos());
            }
            case PICK_CHANGE: {
                Attribute pickChange = posRepository.findPickChange(registration.getId());
                if (pickChange == null) throw new NotFoundException("pick change");
                PrinterJobThread thread = new PrinterJobThread(pickChange).setSocket(socket);
                thread.setReprint(true);
                return storeResponse(thread.printPos());
            }
            case SALE_DEVOLUTION: {
                Devolution devolution = new PointOfSalesDevolutionRepository().findByUniqueId(registration.getId());
                if (devolution == null) throw new NotFoundException("devolution");
                ReturnPrintThread thread = new ReturnPrintThread(devolution, socket);
                thread.setReprint(true);
                return storeResponse(thread.printReturn());
            }
            case CUSTOMER_CREDIT: {
                PrintThread thread = new PrintThread((CustomerCredit) new CustomerCredit().parseOrThrow(registration.getData())).setSocket(socket);
                thread.setReprint(true);
                return storeResponse(thread.printPos());
            }
            case BILLING: {
                ReceiptPrintThread thread = new ReceiptPrintThread((BillingEntry) new BillingEntry().parseOrThrow(registration.getData())).setSocket(socket);
                thread.setReprint(true);
                return storeResponse(thread.printPos());
            }
            case MANAGEMENT_REPORT:
            case SALE_ORDER:
            case EXCHANGE:
            case CONSUMPTION_COUPON:
            case TEF_COMPANY:
            case TEF_CUSTOMER: {
                Sale sale = new SaleDao().findById(registration.getId());
                if (sale == null) throw new NotFoundException("sale");
                SalePrintThread thread = new SalePrintThread(sale).setSocket(socket);
                thread.setForcePrint(true);
                return storeResponse(reprintSale(ReportType.valueOf(registration.getUpperReprint()), thread));
            }
            case TEST: {
                PrintPoint printPoint = new PrintPointDao().findActive(registration.getId());
                if (printPoint == null) throw new NotFoundException("print point");
                new TestReceipt(printPoint, registration, socket).execute();
                return messageResponse("Imprimindo.");
            }
            case QRCODE: {
                PointOfSale pointOfSale = posRepository.findPointOfSaleByPosStatusId(registration.getPosStatusId());
                PrintPoint printPoint = pointOfSale == null ? null : pointOfSale.getPrintPoint();
                if (printPoint == null) throw new NotFoundException("print point");
                new QrCodeReport(printPoint, registration, socket, registration.getData()).execute();
                return messageResponse("Imprimindo.");
            }
            default:
                throw new ValidationException("Reimpressão não disponível para " + ReportType.valueOf(registration.getUpperReprint()).getDescription() + ".");
        }
    }

    // the sale's slip of the type, printed again as a copy by the sale's print thread
    private Response reprintSale(ReportType type, SalePrintThread thread) {
        switch (type) {
            case SALE_ORDER:
                return thread.printPending();
            case EXCHANGE:
                return thread.printExchangeCoupon();
            case CONSUMPTION_COUPON:
                return thread.printConsumptionTickets();
            case TEF_COMPANY:
            case TEF_CUSTOMER:
                return thread.printTefReceipts(ReportType.TEF_COMPANY.equals(type));
            default:
                return thread.printManagerReport();
        }
    }
}
