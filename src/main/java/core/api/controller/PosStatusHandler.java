/*
 * Handles register sessions (pos statuses): looking one up, closing it, and later editing,
 * approving or reopening it. index finds a status by one of three keys and may attach a card
 * number from its sales summaries. store and update both run inside ResponseRunner and finish in
 * savePos. savePos enforces the closing blocks for the last open register and moves the declared
 * amount into the point of sale, optionally splitting part into a bank transaction. It then
 * persists both records, queues a sync job, broadcasts an update and starts printing. The terminal
 * session is read once per handler instance and shared by all calls.
 */
package core.api.controller;

import core.jobs.api.PosStatusUpdateJob;

import core.sync.runner.ResponseRunner;
import core.async.PosPrintThread;
import core.connection.Connection;
import core.data.model.closing.PaymentLine;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.data.model.pos.PosTransaction;
import core.data.model.pos.DynamicClosing;
import core.config.model.Terminal;
import core.config.model.CashClosing;
import core.model2.CashClosingSettings;
import core.beerpass.net.TransferInfo;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ClosingConfigRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.enums.SplitMode;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationFactory;
import core.messaging.Response;
import core.queue.JobSubmitter;
import exceptions.ApiException;
import exceptions.ValidationException2;
import app.system.FormatUtils;
import app.system.MessageSender;

import java.math.BigDecimal;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PosStatusHandler
implements RestResource {
    public PointOfSaleRepository posStatusDao = new PointOfSaleRepository();
    /**
     * Read once when the handler is constructed, so a session opened afterwards is not seen by
     * this instance.
     */
    private final Terminal sessionConfig = new AppSessionDao().findCurrent();

    @Override
    public Response index( Connection connection, JSONObject object ) throws Exception {
        PosStatus posStatus = null;
        // Lookup keys follow a fixed precedence: pos_status_id, then app_key through
        // findOpenPosStatus, then pos_id. The first one that is present, non-null and non-empty
        // decides, and the rest are ignored even if given.
        if (object.has("pos_status_id") && !object.isNull("pos_status_id") && !object.get("pos_status_id").toString().isEmpty()) {
            posStatus = this.posStatusDao.findPosStatus(object.get("pos_status_id").toString());
        } else if (object.has("app_key") && !object.isNull("app_key") && !object.get("app_key").toString().isEmpty()) {
            posStatus = this.posStatusDao.findOpenPosStatus(object.get("app_key").toString());
        } else if (object.has("pos_id") && !object.isNull("pos_id") && !object.get("pos_id").toString().isEmpty()) {
            posStatus = this.posStatusDao.findPosStatusById(object.get("pos_id").toString());
        } else {
            return new Response(400,"required pos status");
        }
        if (posStatus == null) {
            return new Response(409,"PDV não encontrado.");
        }
        // calculate_value can only switch the flag on. An absent or false value leaves whatever
        // the stored status has.
        if (object.optBoolean("calculate_value")) {
            posStatus.setCalculateValue(true);
        }
        if (this.sessionConfig.getGeneralOptions().isCardNumberEnabled()) {
            try {
                // A failure while reading summaries is printed and does not fail the request, so
                // the status is still returned.
                List<DynamicClosing> list = this.posStatusDao.listSalesSummaries(posStatus.getKey(), null);
                for (DynamicClosing summary : list) {
                    for (PaymentLine paymentLine : summary.getPaymentLines()) {
                        // Every payment line with type id "1" across all summaries overwrites the
                        // card number, so the last such line in iteration order wins.
                        if (!"1".equals(paymentLine.getPaymentTypeId())) continue;
                        posStatus.setCardNumber(paymentLine.getCardNumber());
                    }
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        JSONObject object2 = new JSONObject().put("data", new JSONObject( posStatus.toPrettyJson() ) );
        return new Response(200, object2);
    }

    @Override
    public Response store( Connection connection, JSONObject object) throws Exception {
        // The whole close runs as one ResponseRunner call, so every early return below becomes the
        // endpoint's response.
        return ResponseRunner.call(() -> {
            CashClosing closing = new CashClosing();
            CashClosing closing2 = null;
            try {
                // Parsing and validation happen before any lookup. A ValidationException2 answers
                // 409, and any other exception from parsing or validating answers 400.
                closing2 = closing.fromJson2(object.toString());
                closing2.validate();
            }
            catch (ValidationException2 validationException) {
                validationException.printStackTrace();
                return new Response(409,"Dados inválidos.");
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return new Response(400,"broken content");
            }
            // The status id must still have an open status, or the close answers 409. Unless
            // forceClose is set, it must also be open for the requesting user, or the close
            // answers 401. Force close skips only the user check.
            if (!this.posStatusDao.hasOpenPosStatus(closing2.getPosStatusId())) {
                return new Response(409,"Esse PDV já está fechado.");
            }
            if (!closing2.isForceClose() && !this.posStatusDao.hasOpenPosStatusForUser(closing2.getPosStatusId(), closing2.getUserId())) {
                return new Response(401,"Usuário inválido.");
            }
            PosStatus posStatus = this.posStatusDao.findPosStatus(closing2.getPosStatusId());
            if (posStatus == null) {
                return new Response(400,"pos status not found");
            }
            // The declared amounts are copied from the request. Setting closedAt to now is what
            // makes savePos treat this save as a closing and run the pending-work checks.
            posStatus.setCloseValueDeclared(closing2.getCloseValueDeclared());
            posStatus.setCloseValueDeclaredCreditCard(closing2.getCloseValueDeclaredCreditCard());
            posStatus.setCloseValueDeclaredDebitCard(closing2.getCloseValueDeclaredDebitCard());
            posStatus.setCloseValueDeclaredVoucher(closing2.getCloseValueDeclaredVoucher());
            posStatus.setCloseValueDeclaredOther(closing2.getCloseValueDeclaredOthers());
            posStatus.setForceClose(closing2.isForceClose());
            posStatus.setTotalDeclared(closing2.getTotalDeclared());
            posStatus.setCalculateValue(true);
            posStatus.setClosedAt(FormatUtils.nowDateTimeMillis());
            // Every close resets the split mode to SIMPLE.
            posStatus.setSplitMode(SplitMode.SIMPLE.getValue());
            // Closing can add an approval requirement from the session options but never removes
            // one the status already has.
            if (!posStatus.isApprovalRequired()) {
                posStatus.setApprovalRequired(this.sessionConfig.getGeneralOptions().isRequirePosStatusApproval());
            }
            try {
                // An ApiException carries its own response, such as the pending-work blocks from
                // savePos. Any other exception becomes 400 with its message.
                this.savePos(connection.getSocket(), posStatus);
            }
            catch (ApiException apiException) {
                return apiException.getResponse();
            }
            catch (Exception exception) {
                return new Response(400,exception.getMessage());
            }
            if (FormatUtils.isEmptyText(posStatus.getClosedAt())) {
                posStatus.setClosedAt(FormatUtils.nowDateTimeMillis());
            }
            JSONObject object2 = new JSONObject().put("data", new JSONObject( posStatus.toPrettyJson() ) );
            return new Response(200, object2);
        });
    }

    @Override
    public Response update( Connection connection, JSONObject object) throws Exception {
        return ResponseRunner.call(() -> {
            CashClosing closing = new CashClosing();
            CashClosing closing2 = null;
            try {
                closing2 = closing.fromJson2(object.toString());
                closing2.validate();
            }
            catch (ValidationException2 validationException) {
                validationException.printStackTrace();
                return new Response(409,"Dados inválidos.");
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return new Response(400,"broken content");
            }
            // A missing status answers 400 before any change is attempted.
            PosStatus posStatus = this.posStatusDao.findPosStatus(closing2.getPosStatusId());
            if (FormatUtils.isNull(posStatus)) {
                return new Response(400,"pos status not found");
            }
            // Edits are allowed only while the status is editable or still has no closedAt.
            // Anything else answers 409.
            if (posStatus.isEditable() || FormatUtils.isEmptyText(posStatus.getClosedAt())) {
                // The flag makes saveHistory run at most once per request, even when both value
                // changes and reopening are asked for, so the snapshot holds the state before
                // either change.
                boolean bl = false;
                if (closing2.isUpdateValues()) {
                    if (!bl) {
                        posStatus.saveHistory(posStatus);
                        bl = true;
                    }
                    posStatus.setCloseValueDeclared(closing2.getCloseValueDeclared());
                    posStatus.setCloseValueDeclaredCreditCard(closing2.getCloseValueDeclaredCreditCard());
                    posStatus.setCloseValueDeclaredDebitCard(closing2.getCloseValueDeclaredDebitCard());
                    posStatus.setCloseValueDeclaredVoucher(closing2.getCloseValueDeclaredVoucher());
                    posStatus.setCloseValueDeclaredOther(closing2.getCloseValueDeclaredOthers());
                    posStatus.setForceClose(closing2.isForceClose());
                    posStatus.setTotalDeclared(closing2.getTotalDeclared());
                    posStatus.setCalculateValue(true);
                }
                // Approval records who approved and when, and clears approvalRequired. It can be
                // combined with value changes and reopening in the same request.
                if (closing2.isApproved()) {
                    posStatus.setApprovedUserId(closing2.getUserId());
                    posStatus.setApprovedUserName(closing2.getUserName());
                    posStatus.setApprovedAt(FormatUtils.nowDateTimeMillis());
                    posStatus.setApprovalRequired(false);
                }
                if (closing2.isReopen()) {
                    if (!bl) {
                        posStatus.saveHistory(posStatus);
                        bl = true;
                    }
                    // Reopening needs a status that is both closed and editable. Otherwise the
                    // request answers 409 before savePos is reached.
                    if (FormatUtils.isEmptyText(posStatus.getClosedAt()) || !posStatus.isEditable()) {
                        return new Response(409, "Não foi possivel reabrir este caixa.");
                    }
                    // Clearing closedAt makes savePos store the status as not closed and skip the
                    // last-register checks.
                    posStatus.setClosedAt(null);
                }
                try {
                    this.savePos(connection.getSocket(), posStatus);
                }
                catch (ApiException apiException) {
                    return apiException.getResponse();
                }
                catch (Exception exception) {
                    return new Response(400,exception.getMessage());
                }
                JSONObject object2 = new JSONObject().put("data", new JSONObject( posStatus.toPrettyJson() ) );
                return new Response(200, object2);
            }
            return new Response(409,"Esse PDV não pode ser editado.");
        });
    }

    /**
     * Shared persistence step for store and update. It throws a plain Exception when there is no
     * session or no point of sale, and an ApiException when a closing is blocked. Both records are
     * written before the job, broadcast and print side effects, so a thrown check leaves nothing
     * written.
     */
    void savePos( Socket socket, PosStatus posStatus ) throws Exception {
        if (this.sessionConfig == null) {
            throw new Exception("server without active session");
        }
        PointOfSale pointOfSale = this.posStatusDao.findPointOfSale(posStatus.getPosId());
        if (pointOfSale == null) {
            throw new Exception("pos not found");
        }
        // closing the last open register is blocked while pending work remains, depending on settings
        if (!FormatUtils.isEmptyText(posStatus.getClosedAt()) && !this.posStatusDao.hasOtherOpenPosStatus(posStatus.getKey())) {
            CashClosingSettings settings = new ClosingConfigRepository().findConfig();
            // Uses the same by-payment-method default as the settings endpoint when no settings
            // record exists.
            if (settings == null) {
                settings = new CashClosingSettings().useByPaymentMethod();
            }
            if (settings.isBlockWithPendingTap()) {
                IntegrationBase tapIntegration = new IntegrationFactory().getIntegration();
                // Having no integration counts as having nothing pending.
                if (tapIntegration != null && tapIntegration.hasCustomers()) {
                    throw new ApiException(800, "É necessário finalizar os Consumos Pendentes para fechar o caixa.");
                }
            }
            if (settings.isBlockWithPendingDelivery() && new SaleDao().hasOpenDelivery()) {
                throw new ApiException(801, "É necessário finalizar os Pedidos Delivery para fechar o caixa.");
            }
            if (settings.isBlockWithPendingAttendance() && new CustomerServiceDao().existsOpen()) {
                throw new ApiException(801, "É necessário finalizar os Atendimentos para fechar o caixa.");
            }
        }
        // The declared amount moves into the point of sale only for non-editable statuses.
        // Example: declared 500, minimum 200 and a bank set adds a 300 bank transaction to the
        // status and adds 200 to the point of sale. With a declared 150, or 200 itself since the
        // test is strictly greater, the whole amount is added directly. With no transfer info or a
        // zero bank id, the whole amount is added directly too.
        if (!posStatus.isEditable()) {
            TransferInfo transferInfo = this.sessionConfig.getGeneralOptions().getTransferAutoInfo();
            BigDecimal bigDecimal = new BigDecimal(posStatus.getDeclaredValue());
            if (transferInfo != null && !FormatUtils.isZeroText(transferInfo.getBankId()) && bigDecimal.compareTo(new BigDecimal(transferInfo.getMinValue())) > 0) {
                BigDecimal bigDecimal2 = bigDecimal.subtract(new BigDecimal(transferInfo.getMinValue()));
                PosTransaction posTransaction = new PosTransaction(posStatus.getPosStatusId(), transferInfo.getBankId(), bigDecimal2.toString());
                posStatus.addTransaction(posTransaction);
                pointOfSale.addValue(transferInfo.getMinValue());
            } else {
                pointOfSale.addValue(bigDecimal.toString());
            }
        }
        // The closed flag is derived from closedAt on every save, so a reopened status flips back
        // to open. The close time is stamped with the moment of saving.
        boolean closed = !FormatUtils.isEmptyText(posStatus.getClosedAt());
        posStatus.setClosed(closed);
        if (closed) {
            posStatus.setCloseTime(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
        }
        // The point-of-sale balance is written before the status.
        this.posStatusDao.updatePointOfSale(pointOfSale);
        this.posStatusDao.updatePosStatus(posStatus);
        // Only non-editable statuses are queued for sync under the "pos" queue.
        if (!posStatus.isEditable()) {
            new JobSubmitter(new PosStatusUpdateJob(
                    posStatus.getKey(),
                    posStatus.toJson()
            ), "pos");
        }
        MessageSender.sendPosStatusUpdate((String) null );
        // Printing starts on its own thread after everything is persisted and uses the requesting
        // connection's socket.
        new PosPrintThread(posStatus).setSocket(socket).start();
    }
}
