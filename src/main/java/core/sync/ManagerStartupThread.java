/*
 * The constructor starts the thread, so creating the object is enough to run it. It reads the
 * settings flags once and, for each of four sync managers, either builds the singleton or clears
 * it, so a disabled flag drops any earlier instance. An exception only gets printed and skips the
 * remaining checks.
 */
package core.sync;

import core.beerpass.net.PosSettings;
import core.data.mongo.AppSessionDao;

public class ManagerStartupThread extends Thread {
    
    public ManagerStartupThread() {
        start();
    }
    
    @Override
    public void run() {
        try {
            AppSessionDao appSessionDao = new AppSessionDao();
            PosSettings posConfigs = appSessionDao.getSettingsFlags();

            if(posConfigs.isPushNotification())
                PushNotificationManager.getInstance();
            else
                PushNotificationManager.reset();

            if(posConfigs.isSmartMenuEnabled())
                SmartMenuManager.getInstance();
            else
                SmartMenuManager.reset();

            // Either commands backup or realtime customer service keeps OrderManager, the same two
            // flags its initialize checks.
            if(posConfigs.isCommandsBackup() || posConfigs.isCustomerServiceRealtime())
                OrderManager.getInstance();
            else
                OrderManager.reset();

            if(posConfigs.hasActivePasswordPanel())
                PasswordPanelSync.getInstance();
            else
                PasswordPanelSync.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
