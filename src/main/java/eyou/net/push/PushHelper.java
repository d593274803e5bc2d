/*
 * Binds the device's known push token to the server, or else asks the registered BasePushManager
 * to register. The HW branch runs when Rom.isEmui() holds and the Mi branch when Rom.isMiui()
 * holds; on any other ROM nothing happens.
 */
package eyou.net.push;

import com.cynefen.mpush.MIPushManager;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.Rom;
import net.cynefen.ares.framework.util.StringUtils;

public class PushHelper {
    public static final String PUSH_TYPE_HUAWEI = "empush";
    public static final String PUSH_TYPE_MI = "mipush";

    public synchronized static void addAppPush(){
        // Getting PushManager first also creates it and stores it as the BasePushManager, so the
        // BasePushManager.getInstance() calls below are never null.
        PushManager pushManager = PushManager.getInstance(MailChatApplication.getInstance());
        if (Rom.isEmui()) {
            String pushToken = GlobalPreferences.getPushToken();
            if (!StringUtils.isEmpty(pushToken)) {
                pushManager.addPush(pushToken);
            } else {
                // The HW token is read from preferences, while the Mi id comes from the Mi manager
                // below.
                BasePushManager.getInstance().registerHWPush();
            }

        } else if (Rom.isMiui()) {
            String regId = MIPushManager.getInstance(MailChatApplication.getInstance()).getRegId();
            if (!StringUtils.isEmpty(regId)) {
                pushManager.addPush(regId);
            } else {
                BasePushManager.getInstance().registerMiPush();
            }

        }

    }
}
