package eyou.net.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.StringUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * Push registration on the stand-in push server, through PushManager as its callers use it: the
 * default account's device is bound after an account switch, and unbound when the account is
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private static final String ALICE = "alice@mail.example";
    private static StandInServers sServers;

    @BeforeClass
    public static void startServers() {
        sServers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        sServers.stop();
    }

    @Test
    public void defaultAccountsDevice_isBound_andUnboundWhenTheAccountIsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(app, ALICE);
        AccountManager.getInstance(app).addAccount(account);
        ServerConfig config = ServerConfig.getCleanData();
        config.SetServerConfig(Collections.singletonMap("pushapi", new ConfigItem(sServers.httpBaseUrl(), 0, 0)));
        account.setConfig(config);
        AccountManager.getInstance(app).setDefaultAccount(account);
        // the token that the vendor's push service gave this device
        GlobalPreferences.setPushToken("device-token");

        // as ChangeAccountFragment and AccountSettingFragment do once an account is the default
        PushManager.getInstance(app).addPush(GlobalPreferences.getPushToken());
        Map<String, JsonObject> devices = awaitDevices(1);
        JsonObject device = devices.get("device-token");
        assertEquals(ALICE, device.get("devUserEmail").getAsString());
        assertEquals("Android", device.get("devOs").getAsString());

        // as LoginActivity, WelcomeActivity and AccountSettingFragment delete an account
        if (!StringUtils.isEmpty(GlobalPreferences.getPushToken()) && account.isReceiveNewNotify()) {
            PushManager.getInstance(app).deletePush(account.getEmail());
        }
        AccountManager.getInstance(app).deleteAccount(account);
        assertTrue(awaitDevices(0).isEmpty());
    }

    private static Map<String, JsonObject> awaitDevices(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (sServers.push().devices(ALICE).size() != count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, sServers.push().devices(ALICE).size());
        return sServers.push().devices(ALICE);
    }
}
