/*
 * Checks that signing alice in on a device whose system properties mark it as MIUI binds a device
 * for her on the push server, with "MIUI" as its OS and PushHelper.PUSH_TYPE_MI as its type. It
 * also checks that deleting the account from the settings page removes that device. The property
 * is overridden before mainWindow starts the app. Binding and unbinding are awaited through
 * PushApiService.devices, which maps alice's devices to their JSON records.
 */
package eyou.net.push;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ui.SettingsScreens.click;
import static org.junit.Assert.assertEquals;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import net.cynefen.R;
import net.cynefen.ui.Launcher;
import net.cynefen.ui.SettingsScreens;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.PushApiService;

/**
 * Push registration on the stand-in push server as the start does it on a MIUI device: the
 * signed-in default account's device is bound with its MiPush registration id, and unbound when
 * the account is deleted from its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @After
    public void tearDown() throws Exception {
        SettingsScreens.signOut();
    }

    @Test
    public void onMiui_theSignedInAccountsDevice_isBound_andUnboundWhenTheAccountIsDeleted() throws Exception {
        // the property by which MIUI is told apart, as RomTools reads it (the start reads it first)
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        MainActivity main = SettingsScreens.mainWindow(ALICE, "alice-pass");
        final PushApiService push = Launcher.servers().push();
        // Exactly one device must be bound for alice; its record is then read for the OS fields.
        Launcher.await("the device bound", () -> push.devices(ALICE).size() == 1);
        JsonObject device = push.devices(ALICE).values().iterator().next();
        assertEquals("MIUI", device.get("devOs").getAsString());
        assertEquals(PushHelper.PUSH_TYPE_MI, device.get("devOsType").getAsString());

        // Deletion follows the settings path: the account row, then the delete entry, then the
        // positive action of the confirmation MaterialDialog.
        click(main.findViewById(R.id.layout_setting_account));
        DispalyFragmentActivity settings = SettingsScreens.page(main);
        click(settings.findViewById(R.id.tv_account_del));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // Deleting the account must leave alice with no bound devices at all.
        Launcher.await("the device unbound", () -> push.devices(ALICE).isEmpty());
    }
}
