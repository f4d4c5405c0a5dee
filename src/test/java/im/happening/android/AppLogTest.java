/*
 * Tests that the app log is written to applog- files in the files dir when the activity is
 * destroyed or an uncaught exception reaches the default handler.
 */
package im.happening.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AppLogTest extends AppTest {

    private File[] logFiles() {
        return activity.getFilesDir().listFiles((dir, name) -> name.startsWith("applog-"));
    }

    @Test
    public void destroyPersistsTheBufferKeepingTheFiveNewestFiles() throws Exception {
        // Six old files with rising timestamps. After destroy writes one more, the two oldest are
        // gone, and the new file is listed last.
        for (int i = 0; i < 6; i++) {
            File old = new File(activity.getFilesDir(), "applog-" + i + ".log");
            assertTrue(old.createNewFile());
            old.setLastModified(1000000L * (i + 1));
        }
        AppLog.info("before destroy");
        activity.onDestroy();
        String[] names = AppLog.getLogFileNames();
        assertEquals(5, names.length);
        assertArrayEquals(new String[] {"applog-2.log", "applog-3.log", "applog-4.log", "applog-5.log"}, java.util.Arrays.copyOf(names, 4));
        assertTrue(AppLog.readLog(names[4]).contains("before destroy"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndPersisted() {
        int before = logFiles().length;
        // The default handler the app installed writes exactly one new file, and that file holds
        // the exception message.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals(before + 1, logFiles().length);
        assertTrue(AppLog.readLog(AppLog.getLogFileNames()[before]).contains("boom"));
    }
}
