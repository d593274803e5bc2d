package net.cynefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.uitools.VmailApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application starts: the shared instance is set, and settings kept in MMKV load again. */
@RunWith(RobolectricTestRunner.class)
public class MailChatApplicationTest {

    @Test
    public void startsAndSharesItself() {
        MailChatApplication app = (MailChatApplication) RuntimeEnvironment.getApplication();
        assertSame(app, VmailApplication.getInstance());
        assertSame(app, net.cynefen.ares.framework.MailChatApplication.getInstance());
        assertTrue(app.initedComplete());
        GlobalPreferences.setGesturePassword("1235");
        GlobalPreferences.init(app);
        assertEquals("1235", GlobalPreferences.getGesturePassword());
    }
}
