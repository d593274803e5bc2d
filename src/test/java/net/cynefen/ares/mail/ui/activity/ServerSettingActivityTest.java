/*
 * Checks the server settings screen that is typed by hand for the default account. Saving without
 * changes keeps the IMAP and SMTP ports. A port with nothing listening fails the check with an
 * error dialog and leaves the stored port alone. Once the right port is typed again, it is saved
 * and then used to sync. Each open() starts a fresh screen, and a save is awaited through that
 * screen finishing.
 */
package net.cynefen.ares.mail.ui.activity;

import static net.cynefen.ares.mail.StandInMail.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The server settings typed by hand, as the account settings open them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingActivityTest {

    @Test
    public void saveUnchanged_keepsThePorts_aWrongPortGivesTheError_theRightOneIsSavedAndUsed() throws Exception {
        MailAccount account = signIn(RuntimeEnvironment.getApplication(), ALICE, "alice-pass");
        MailManager manager = MailManager.getInstance(null);
        int imapPort = servers().imapPort();

        ServerSettingActivity settings = open();
        settings.findViewById(R.id.complete_tv).performClick();
        await("saved", settings::isFinishing);
        assertEquals(imapPort, manager.getAccount(defaultAccount()).getImapPort());
        assertEquals(servers().smtpPort(), manager.getAccount(defaultAccount()).getSmtpPort());

        int closedPort;
        // A socket bound to port 0 gets a free port and is closed at the end of the block, leaving
        // a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        settings = open();
        ((EditText) settings.findViewById(R.id.imap_port_et)).setText(Integer.toString(closedPort));
        settings.findViewById(R.id.complete_tv).performClick();
        await("the check failed", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.main_tip_tv) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        // The dialog shows the main tip that the manager holds for the failed check.
        assertEquals(manager.getCurrentLoginMainTip(), ((TextView) error.findViewById(R.id.main_tip_tv)).getText().toString());
        assertFalse(settings.isFinishing());
        // A failed check stores nothing, so the saved IMAP port is still the working one.
        assertEquals(imapPort, manager.getAccount(defaultAccount()).getImapPort());

        ((EditText) settings.findViewById(R.id.imap_port_et)).setText(Integer.toString(imapPort));
        settings.findViewById(R.id.complete_tv).performClick();
        await("saved", settings::isFinishing);
        // A mail delivered after the save is found by loading with the saved settings, which shows
        // that they work.
        deliver(ALICE, message(BOB, ALICE, "After the settings", "synced", null, null));
        assertTrue(mail(loadMails(manager.getAccount(defaultAccount()), manager.getCurrentFolder(), 20),
                "After the settings") != null);
    }

    /** As AccountSettingFragment opens the settings of the default account. */
    private static ServerSettingActivity open() {
        Activity accountSettings = caller();
        ServerSettingActivity.actionServerSetting(accountSettings, defaultAccount().getUuid(), true);
        return started(accountSettings, ServerSettingActivity.class);
    }

    private static net.cynefen.ares.account.Account defaultAccount() {
        return AccountManager.getInstance(RuntimeEnvironment.getApplication()).getDefaultAccount();
    }
}
