/*
 * Checks each configured SAT device on a background thread started by the constructor and queues
 * the result on the "logs" queue. Every active device gets a status that starts as "0" with the
 * current UTC time. That status is filled from the device's CONSULT_STATUS response when the call
 * succeeds, then validated and submitted as a StatusSatLogJob.
 */
package core.maintenance;

import core.request.TerminalCommand;
import core.request.TerminalDevice;
import core.model2.SatStatus;
import core.data.mongo.SatConfigRepository;
import core.enums.SatCommand;
import core.fiscal.SatClient;
import core.jobs.api.StatusSatLogJob;
import core.queue.JobSubmitter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.nowDateTimeUtc;

public class SatStatusChecker {

    private static final Logger LOG = LoggerFactory.getLogger("status-sat");

    public SatStatusChecker() {
        startCheck();
    }

    public void startCheck() {
        try {
            new Thread(() -> {
                try {
                    checkAll();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }).start();
        } catch (Exception ex) {
        }
    }

    public void checkAll() {

        LOG.info("Inciando verificação de status SAT");

        SatConfigRepository satRepository = new SatConfigRepository();

        for (TerminalDevice device : satRepository.findAll()) {
            // Devices with a deletedAt value are skipped.
            if (!isEmptyText(device.getDeletedAt())) {
                continue;
            }
            SatStatus status = new SatStatus();
            status.setStatus("0");
            status.setCheckedAt(nowDateTimeUtc());
            try {
                TerminalCommand command = new TerminalCommand();
                command.setConfigSat(device);
                command.setCommand(SatCommand.CONSULT_STATUS.name());
                // If the device call throws, the warning is logged and the default "0" status is
                // still reported.
                status.fromJson(new SatClient().execute(null, command));
            } catch (Exception ex) {
                LOG.warn(ex.getMessage(), ex);
            }

            try {
                // A status that fails validation is not submitted, and the loop moves on to the
                // next device.
                status.validate();
                new JobSubmitter(new StatusSatLogJob(device.getKey(), status.toJson4()), "logs");
            } catch (Exception ignored) {
            }
        }
    }
}
