/*
 * Opens a cash register session (a PosStatus) for a point of sale after authenticating a user, and
 * lists points of sale split into closed and opened. store runs a fixed chain of checks, each
 * returning a 4xx response that ends the call; then it saves the new status, submits a sync job
 * and, when exactly one point of sale counts as open, adds the last sale numbers to the reply.
 */
package core.api.controller;

import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import core.data.model.pos.PosStatus;
import core.data.model.pos.PointOfSale;
import core.config.model.User;
import core.connection.Connection;
import core.messaging.Response;
import core.queue.JobSubmitter;
import core.jobs.api.PosStatusStoreJob;
import core.data.mongo.NumberDao;
import core.invoice.model.InvoiceSequence;
import core.enums.OrderType;
import core.sync.runner.ResponseRunner;
import app.system.FormatUtils;
import core.config.model.AppCredentials;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.security.crypto.bcrypt.BCrypt;

public class PosOpeningController implements RestResource {
    private PointOfSaleRepository posRepository;
    private UserDao userRepository;

    public PosOpeningController() {
        this.posRepository = new PointOfSaleRepository();
        this.userRepository = new UserDao();
    }

    @Override
    public Response index(Connection conn, JSONObject request) throws Exception {
        // Raw lists of reparsed JSONObjects are serialised by org.json as arrays under 'closed'
        // and 'opened'.
        List closedPosList = new ArrayList<>();
        List openedPosList = new ArrayList<>();
        for (PointOfSale pointOfSale : posRepository.listClosedPointOfSales()) {
            closedPosList.add(new JSONObject(pointOfSale.toPrettyJson()));
        }
        for (PointOfSale pointOfSale : posRepository.listOpenPointOfSales()) {
            openedPosList.add(new JSONObject(pointOfSale.toPrettyJson()));
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("closed", closedPosList);
        jsonObject.put("opened", openedPosList);
        JSONObject response = new JSONObject();
        response.put("data", jsonObject);
        return new Response(HttpURLConnection.HTTP_OK, response);
    }

    @Override
    public synchronized Response store(Connection conn, JSONObject request) throws Exception {
        return ResponseRunner.call(() -> {
            AppCredentials credentials = new AppCredentials();
            try {
                // Unparsable JSON and credentials failing isValid both answer 400, with different
                // messages.
                credentials = credentials.fromJson(request.toString());
                if (!credentials.isValid()) {
                    return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid opening authentication");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
            }

            // A point of sale that already has an open session is refused before any user lookup.
            if (posRepository.hasOpenPointOfSale(credentials.getPosId())) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "PDV já está aberto.");
            }

            // When hasApprovedPendingPointOfSale is true, the reply quotes the closedAt time of
            // the first status flagged open, reformatted from millisecond to second precision; if
            // no status is open this check lets the opening go on.
            if (posRepository.hasApprovedPendingPointOfSale(credentials.getPosId())) {
                PointOfSale pointBrief = posRepository.findPointOfSaleBrief(credentials.getPosId());
                PosStatus posStatus = pointBrief.getPosStatuses()
                    .stream()
                    .filter(PosStatus::isOpen)
                    .findFirst()
                    .orElse(null);
                if (!FormatUtils.isNull(posStatus)) {
                    String dateFormatted = FormatUtils.formatDateTimeSeconds(
                        FormatUtils.parseDateTimeMillis(posStatus.getClosedAt()));
                    String errorMessage = "Este caixa está com o fechamento do dia " + dateFormatted + " pendente de aprovação.";
                    return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, errorMessage);
                }
            }

            // The same test by app key applies only when the credentials carry one, and only a
            // status that is open and has that exact key blocks the opening.
            if (!FormatUtils.isEmptyText(credentials.getAppKey())
                && posRepository.hasApprovedPosStatusByAppKey(credentials.getAppKey())) {
                String appKey = credentials.getAppKey();
                PointOfSale point = posRepository.findPointOfSale(credentials.getPosId());
                PosStatus posStatus = point.getPosStatuses().stream()
                    .filter(j -> j.isOpen() && appKey.equals(j.getAppKey()))
                    .findFirst()
                    .orElse(null);
                if (!FormatUtils.isNull(posStatus)) {
                    String dateFormatted = FormatUtils.formatDateTimeSeconds(
                        FormatUtils.parseDateTimeMillis(posStatus.getClosedAt()));
                    String errorMessage = "Este aplicativo está com o fechamento do dia " + dateFormatted + " pendente de aprovação.";
                    return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, errorMessage);
                }
            }

            // An unknown login gets the same message as a wrong password.
            User user = userRepository.findByUsername(credentials.getLogin());
            if (user == null) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Usuário ou senha não conferem.");
            }
            if (!user.isShowInOpenPosOrDefault()) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Usuário não disponivel para abertura do caixa.");
            }

            // An empty permission list is not a restriction; only a non-empty list that lacks
            // 'pos' is refused.
            if (!user.getPermissions().isEmpty() && !user.hasPermission("pos")) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED,
                    "O perfil do usuário não possui permissão para abrir o caixa.");
            }

            boolean passwordAccepted = false;
            if (user.getPassword() != null) {
                try {
                    // The first '2y' in the stored hash becomes '2a', so a $2y$ bcrypt hash is
                    // checked as $2a$; if there is no hash or checkpw throws, passwordAccepted
                    // stays false.
                    String encryptedPassword = user.getPassword().replaceFirst("2y", "2a");
                    passwordAccepted = BCrypt.checkpw(credentials.getPassword(), encryptedPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failed bcrypt check still passes when the given password equals the user's PDV
            // password, so either of the two opens the register.
            if (!passwordAccepted && !credentials.getPassword().equals(user.getPdvPassword())) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Usuário ou senha não conferem.");
            }

            // A user may hold only one open session, and none while a session of theirs awaits
            // approval.
            if (posRepository.hasOpenPosStatusByUser(user.getUserId())) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Esse usuário já possui PDV aberto.");
            }

            if (posRepository.hasApprovedPosStatusByUser(user.getUserId())) {
                return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Esse usuário tem um caixa pendente de aprovação.");
            }

            // The point of sale is fetched last, after all user checks; a missing or non-open one
            // answers 400 rather than 401.
            PointOfSale pointOfSale = posRepository.findOpenPointOfSale(credentials.getPosId());
            if (pointOfSale == null) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "pos not found");
            }

            // The opening amount is the point of sale's initial amount passed through BigDecimal
            // into a Double; the connection version is recorded only when a connection is present.
            PosStatus posStatus = new PosStatus(
                credentials.getAppKey(),
                Double.valueOf(new BigDecimal(pointOfSale.getInitialAmount()).doubleValue()),
                credentials.getPosId(),
                user.getUserId(),
                credentials.getAppId(),
                !FormatUtils.isNull(conn) ? conn.getVersion() : null
            );
            // withUniqueId is applied before saving, and the same key then travels with the sync
            // job.
            posRepository.addPosStatus(posStatus.withUniqueId());
            new JobSubmitter(new PosStatusStoreJob(posStatus.getKey(), posStatus.toJson()), "pos");

            JSONObject posJson = new JSONObject().put("data", new JSONObject(posStatus.toPrettyJson()));
            JSONObject saleNumbers = new JSONObject();
            // Example: if countOpenPointOfSales returns 1, the reply includes last_number and
            // last_delivery_number from the latest NORMAL and DELIVERY sequences that exist; with
            // any other count, 'sale_number' is an empty object.
            if (posRepository.countOpenPointOfSales() == 1L) {
                NumberDao numberRepository = new NumberDao();
                InvoiceSequence lastNormal = numberRepository.findLastByType(OrderType.NORMAL.toString());
                if (lastNormal != null) {
                    saleNumbers.put("last_number", lastNormal.getNumber());
                }
                InvoiceSequence lastDelivery = numberRepository.findLastByType(OrderType.DELIVERY.toString());
                if (lastDelivery != null) {
                    saleNumbers.put("last_delivery_number", lastDelivery.getNumber());
                }
            }
            posJson.put("sale_number", saleNumbers);
            return new Response(HttpURLConnection.HTTP_CREATED, posJson);
        });
    }
}
