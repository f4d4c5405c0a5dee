/*
 * Checks the upload calls against the shared PushServer. upload.do copies a file or content URI
 * and PUTs it, answering its callback with true and the server's reply. Its progress is kept in
 * the default shared preferences under upload#<id>#state and removed once the upload is done or
 * cancelled. A failure leaves the state at 1 and an alarm aimed at FileUploader, and a
 * connectivity broadcast starts FileUploader again. upload.download either enqueues a
 * DownloadManager request or, when its target already exists, answers with the file and broadcasts
 * the given intent.
 */
package im.happening.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class UploadTest extends ServerTest {

    /**
     * A real temp file, removed when the JVM exits, so its file: URI can be passed to upload.do.
     */
    private File local(String text) throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void doSendsTheFileThroughTheUploader() throws Exception {
        String id = call("upload", "do", "[\"" + local("picture bytes").toURI() + "\",\"https://push.example/upload/u1.jpg\",\"_androidCb_1\"]");
        // call returns the upload id at once; the callback answer comes later.
        assertEquals("1", id);
        // stored u1.jpg is PushServer's reply body, handed through as the second argument.
        assertEquals("_androidCall(\"1\",[true,\"stored u1.jpg\"]);", awaitJs());
        awaitRequest(server, "PUT /upload/u1.jpg");
        // The server keeps only the last path segment as the stored name.
        assertArrayEquals("picture bytes".getBytes("UTF-8"), Files.readAllBytes(new File(PushServer.UPLOADS, "u1.jpg").toPath()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().isEmpty());
    }

    @Test
    public void contentIsCopiedToItsEndWhateverItsStreamEstimates() throws Exception {
        for (int estimate : new int[] {0, 1}) { // nothing, or less than the stream holds
            Uri content = Uri.parse("content://media/external/images/media/" + estimate);
            shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("picture bytes".getBytes("UTF-8")) {
                @Override
                public synchronized int available() {
                    // available() reports 0 or 1 byte though 13 remain, so the whole body arriving
                    // below shows the copy reads until the stream ends.
                    return Math.min(estimate, super.available());
                }
            });
            call("upload", "do", "[\"" + content + "\",\"https://push.example/upload/c" + estimate + ".jpg\",\"_androidCb_" + estimate + "\"]");
            assertEquals("_androidCall(\"" + estimate + "\",[true,\"stored c" + estimate + ".jpg\"]);", awaitJs());
            assertArrayEquals("picture bytes".getBytes("UTF-8"), Files.readAllBytes(new File(PushServer.UPLOADS, "c" + estimate + ".jpg").toPath()));
        }
    }

    @Test
    public void failedUploadIsPreparedAgainAndRetriedLater() throws Exception {
        // PushServer has no handler under /nowhere/, so this PUT cannot succeed.
        call("upload", "do", "[\"" + local("x").toURI() + "\",\"https://push.example/nowhere/u2.jpg\",\"_androidCb_1\"]");
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("upload#1#state", 0) == 1); // prepared
        // Drains the queued starts without running them; the single start below stands for all of
        // them.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Android runs the one uploader for all these starts
        }
        // One start of FileUploader, with start id 1, retries the prepared upload.
        Robolectric.buildService(FileUploader.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The retry is shown by an alarm whose pending intent starts FileUploader.
        waitUntil(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> shadowOf(alarm.operation).isServiceIntent()
                && FileUploader.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
        // After the failed retry the upload stays prepared rather than being dropped.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("upload#1#state", -1));
    }

    @Test
    public void cancelAnswersTheCallbackAndDropsTheUpload() throws Exception {
        call("upload", "do", "[\"" + local("x").toURI() + "\",\"https://push.example/upload/u3.jpg\",\"_androidCb_1\"]");
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("upload#1#state", 0) == 1); // prepared
        // The first cancel finds the upload and answers its callback; the second finds nothing and
        // returns false.
        assertEquals("true", call("upload", "cancel", "[1]"));
        assertEquals("_androidCall(\"1\",[false,\"cancelled\"]);", awaitJs());
        assertEquals("false", call("upload", "cancel", "[1]"));
        runStartedServices();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().isEmpty());
    }

    @Test
    public void reconnectingStartsTheUploader() throws Exception {
        UploadAPI.networkReceiver = null; // registered once a process, with the first activity
        call("upload", "do", "[\"" + local("y").toURI() + "\",\"https://push.example/upload/u4.jpg\",\"_androidCb_1\"]");
        // Runs the starts from upload.do first, so the started service checked below can only come
        // from the broadcast.
        runStartedServices();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(FileUploader.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadIsEnqueuedOrDeliveredWhenItsTargetExists() throws Exception {
        call("upload", "download", "[{\"uri\":\"https://push.example/files/a.bin\",\"title\":\"A\"}]");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download without a target is enqueued.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "have.bin");
        target.getParentFile().mkdirs();
        // as on a device, the public folders lie in external storage
        ShadowEnvironment.setExternalStorageDirectory(target.getParentFile().getParentFile().toPath());
        Files.write(target.toPath(), new byte[] {1});
        call("upload", "download", "[{\"uri\":\"https://push.example/files/have.bin\",\"target\":\"have.bin\",\"intent\":{\"_action\":\"x.OPEN\"}},\"_androidCb_1\"]");
        // An existing target is answered with its file URI and enqueues nothing new.
        assertEquals("file://" + target, awaitAnswer().getString(0));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The newest broadcast is the intent named in the call, carrying the file as EXTRA_STREAM.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("x.OPEN", open.getAction());
        assertEquals("file://" + target, open.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A target that reaches outside the downloads folder is refused: no request is enqueued.
        call("upload", "download", "[{\"uri\":\"https://push.example/files/b.bin\",\"target\":\"../../escape.bin\"},\"_androidCb_2\"]");
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
