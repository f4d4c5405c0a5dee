/*
 * Base for the Robolectric tests: each test starts with a launched AppActivity and its web view,
 * and the contacts provider is replaced by ContactsStandIn. Helpers call the page bridge, wait for
 * the script the app evaluates in answer, and run the services it started. Other helpers wait for
 * a condition or for a push server request. Each wait gives up after 20 seconds.
 */
package im.happening.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// AppActivity started as Android starts it; the page's calls go through AppWebView.call
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    AppActivity activity;
    AppWebView webView;
    private String seenJs;

    @Before
    public void startApp() {
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        activity = launch();
        webView = activity.webView;
    }

    static AppActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives create, start and resume, so the activity is resumed when it is returned.
        return Robolectric.buildActivity(AppActivity.class, main.setClass(RuntimeEnvironment.getApplication(), AppActivity.class)).setup().get();
    }

    String call(String namespace, String name, String args) {
        return webView.call(namespace, name, args);
    }

    // the next _androidCall that the app evaluates, running the main looper and the started services
    // while background work ends
    String awaitJs() throws InterruptedException {
        ShadowLooper looper = shadowOf(getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (true) {
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                // Compared by reference with the script returned last, so only a script evaluated
                // since then counts. Only scripts starting with _androidCall( are taken.
                if (js != seenJs && js != null && js.startsWith("_androidCall(")) {
                    seenJs = js;
                    return js;
                }
                if (looper.isIdle()) {
                    break;
                }
                // One task at a time, so the check above sees each script before a later one
                // replaces it.
                looper.runOneTask();
            }
            // Services run only once the looper is idle; the tasks they post are seen on the next
            // pass.
            runStartedServices();
        }
        fail("the app answered nothing");
        return null;
    }

    // the next request that the push server received with that text
    static String awaitRequest(PushServer server, String text) throws InterruptedException {
        for (String line; (line = server.next(20000)) != null; ) {
            // Requests without the text are skipped.
            if (line.contains(text)) {
                return line;
            }
        }
        fail("the push server received no " + text);
        return null;
    }

    // the arguments of the next _androidCall
    JSONArray awaitAnswer() throws Exception {
        String js = awaitJs();
        // The arguments lie between the first comma and the closing ");". For
        // _androidCall("1",[2]); that is [2].
        return new JSONArray(js.substring(js.indexOf(',') + 1, js.length() - 2));
    }

    // waits up to 20 s for the condition
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    // runs the services that the app started, as Android would; answers how many
    static int runStartedServices() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; count++) {
            try {
                // The started intent names the service class. The service is created and given one
                // start command.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }
}
