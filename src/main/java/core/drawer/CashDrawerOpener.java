/*
 * Opens the cash drawer of one point of sale by resolving its configured print point and executing
 * a print job on it. openDrawer runs synchronously and returns a status Response, while run calls
 * it on this thread and discards that Response. The socket from setSocket is handed to the print
 * job, so it must be set before start or openDrawer.
 */
package core.drawer;

import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.messaging.Response;
import core.receipt.PrintReportBase;

import java.net.Socket;

public class CashDrawerOpener extends Thread {
    
    private String printerName;
    private String posId;
    private Socket socket;

    public CashDrawerOpener(String printerName, String posId) {
        
        this.printerName = printerName;
        this.posId = posId;
    }
    
    public String getPosId () {
        return this.posId;
    }
    
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Returns this so it can be chained onto the constructor, e.g. new CashDrawerOpener(name,
     * posId).setSocket(s).start().
     */
    public CashDrawerOpener setSocket(Socket socket) {
        this.socket = socket;
        return this;
    }
    
    @Override
    public void run() {
        openDrawer();
    }
    
    /**
     * Looks up the point of sale and sends the drawer opening job to its print point.
     */
    public Response openDrawer(){
        PointOfSaleRepository pointOfSaleRepository = new PointOfSaleRepository();
         // The stored posId is looked up as a POS status id; an unknown one yields 400 before any
         // print point check.
         PointOfSale pointOfSale = pointOfSaleRepository.findPointOfSaleByPosStatusId(this.getPosId());
         if (pointOfSale == null)
              return new Response(400, "pos not found");
        
         // A null or empty print point id counts as not configured and gets 409, unlike the 400
         // returned when an id is set but getPrintPoint resolves nothing.
         boolean printConfigured = (pointOfSale.getPrintPointId() != null && !pointOfSale.getPrintPointId().isEmpty());
         
         if (!printConfigured)
             return new Response(409, "PDV sem ponto de impressão configurado.");
         
         PrintPoint point = pointOfSale.getPrintPoint();
         if (point == null)
             return new Response(400, "print point not found");
         
         AppSessionDao appSessionDao = new AppSessionDao();
         
         PrintReportBase printReport = new PrintReportBase(
                 appSessionDao.findCurrent(),
                 this.getPrinterName(), 
                 point, 
                 false,
                 this.socket
         ).appendCode();
         printReport.execute();
         
         
         return new Response(200, "Abrindo gaveta.");
    }
}
