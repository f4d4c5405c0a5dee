// Stand-in for the app's web page (https://app.example), which cannot be had here, and the start:
// Robolectric, the app's host here, starts AppActivity as Android does; each line read from standard
// input, `namespace.name [JSON array of arguments]`, is handed to AppWebView.call as the page's
// JavaScript does ("_androidCb_<n>" stands for a JS function). It prints what the call returns,
// then each _androidCall that the app evaluates while it finishes that call's work.
package im.happening.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPage {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(WebPage.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void page() throws Exception {
        PushServer push = PushServer.start();
        try {
            Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            System.out.println("started " + activity.getClass().getName() + "; type `namespace.name [args]`");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                int space = line.indexOf(' ');
                int dot = line.indexOf('.');
                if (line.isEmpty() || dot < 0) {
                    continue;
                }
                String name = space < 0 ? line : line.substring(0, space);
                String args = space < 0 ? "[]" : line.substring(space + 1);
                System.out.println("= " + activity.webView.call(name.substring(0, dot), name.substring(dot + 1), args));
                finishWork(activity.webView, push);
            }
        } finally {
            push.stop();
        }
    }

    // runs the main looper a task at a time, and the services that the app starts, until all is quiet
    static void finishWork(AppWebView webView, PushServer push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500) {
            boolean busy = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
                busy = true;
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
                busy = true;
            }
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != last) {
                last = js;
                if (js.startsWith("_androidCall(")) {
                    System.out.println(js);
                }
            }
            for (String line; (line = push.next(0)) != null; ) {
                System.out.println("push server: " + line);
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
    }
}
