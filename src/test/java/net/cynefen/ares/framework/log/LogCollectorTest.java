/*
 * Runs LogCollector.sendLog on the log folder that PathUtil gives for the test application. It
 * then polls the main looper for up to 20 s until createLogFileSuccess reports a file, and checks
 * that exactly one file was written, directly in that folder, named in the
 * log_<digits>_<digits>_<digits>.txt form.
 */
package net.cynefen.ares.framework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.util.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LogCollector writes the log file that feedback attaches, in the log folder, as FeedbackFragment
 * asks it. The host has no logcat to read, so the file holds what the log could give: nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {

    @Test
    public void sendLog_writesADatedLogFileInTheLogFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the success callback adds to this list, so a failed run shows up as an empty list
        // once the wait runs out.
        final List<File> written = new ArrayList<File>();
        String folder = PathUtil.getInstance().getLogDir(app);
        LogCollector.getInstance().sendLog(folder, new LogCollector.CreateLogListener() {
            @Override
            public void createLogFileStart() {
            }

            @Override
            public void createLogFileSuccess(File log) {
                written.add(log);
            }

            @Override
            public void createLogFileFailed() {
            }
        });
        // Both idling the main looper and sleeping are needed so work posted back to the main
        // thread can run while the collector works.
        long end = System.currentTimeMillis() + 20000;
        while (written.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, written.size());
        assertEquals(new File(folder), written.get(0).getParentFile());
        // Expects eight digits, then six, then one or more, separated by underscores between
        // "log_" and ".txt".
        assertTrue(written.get(0).getName().matches("log_\\d{8}_\\d{6}_\\d+\\.txt"));
        assertTrue(written.get(0).isFile());
    }
}
