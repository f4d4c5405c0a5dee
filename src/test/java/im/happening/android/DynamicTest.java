/*
 * Tests the lifecycle object from the Play services dynamic package and PlayServices, using a
 * delegate that records each call it gets. Calls made before a delegate exists are expected to be
 * replayed in order once the listener receives the delegate. Calls for going down a level are
 * expected to drop the queued calls above it. Without a delegate, the frame is expected to show a
 * Play services message with a button. PlayServices is expected to hold work until it can run it.
 */
package im.happening.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.a;
import com.google.android.gms.dynamic.f;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// com.google.android.gms.dynamic.a, as a fragment of Play services drives it, and PlayServices
@RunWith(RobolectricTestRunner.class)
public class DynamicTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> calls = new ArrayList<String>();
    final View delegateView = new View(activity);
    /**
     * Set when lifecycle passes its listener to the overridden method; the tests hand the delegate
     * over through it.
     */
    f listener;

    final a lifecycle = new a() {
        @Override
        protected void a(f created) {
            listener = created;
        }
    };

    // a delegate that records the lifecycle calls it gets
    final LifecycleDelegate delegate = new LifecycleDelegate() {
        // Each entry names the lifecycle step the method stands for, so calls gives the order in
        // which the delegate was driven.
        public void a(Activity activity, Bundle options, Bundle state) { calls.add("inflate"); }
        public void a(Bundle state) { calls.add("create " + state.getString("k")); }
        public View a(LayoutInflater inflater, ViewGroup container, Bundle state) { calls.add("createView"); return delegateView; }
        public void a() { calls.add("start"); }
        public void b() { calls.add("resume"); }
        public void b(Bundle outState) { calls.add("save"); }
        public void c() { calls.add("pause"); }
        public void d() { calls.add("stop"); }
        public void e() { calls.add("destroyView"); }
        public void f() { calls.add("destroy"); }
        public void g() { calls.add("lowMemory"); }
    };

    /**
     * State carrying k=v, so the test can see it reach create and come back into the bundle passed
     * to save.
     */
    private Bundle state() {
        Bundle state = new Bundle();
        state.putString("k", "v");
        return state;
    }

    @Test
    public void queuedCallsAreReplayedInOrderOnceTheDelegateExists() {
        // Nothing reaches a delegate yet, so calls stays empty; the save bundle still gets k=v
        // from the earlier state.
        lifecycle.a(activity, null, null);
        lifecycle.a(state());
        FrameLayout frame = (FrameLayout) lifecycle.a(LayoutInflater.from(activity), null, null);
        lifecycle.b();
        lifecycle.c();
        Bundle saved = new Bundle();
        lifecycle.b(saved);
        assertEquals("v", saved.getString("k"));
        assertTrue(calls.isEmpty());

        // Handing over the delegate replays inflate, create, createView, start and resume in
        // order, and the delegate's view becomes the frame's first child.
        listener.a(delegate);
        assertEquals(List.of("inflate", "create v", "createView", "start", "resume"), calls);
        assertSame(delegateView, frame.getChildAt(0));
        // After the replay, later calls go straight to the delegate: h reaches g, recorded as
        // lowMemory.
        lifecycle.d();
        lifecycle.h();
        assertEquals("lowMemory", calls.get(calls.size() - 1));
    }

    @Test
    public void goingDownDropsTheQueuedCallsAboveThatLevel() {
        lifecycle.a(activity, null, null);
        lifecycle.a(state());
        lifecycle.a(LayoutInflater.from(activity), null, null);
        lifecycle.b();
        lifecycle.c();
        lifecycle.d(); // pause drops resume
        lifecycle.e(); // stop drops start
        lifecycle.f(); // destroying the view drops its creation
        // Pause, stop and view destruction were issued first, so only inflate and create v are
        // replayed.
        listener.a(delegate);
        assertEquals(List.of("inflate", "create v"), calls);
    }

    @Test
    public void withoutADelegateTheFrameShowsTheStatusWithItsFix() {
        // With no delegate, the first child is a column holding a message and a button; the click
        // opens the market page for Play services.
        FrameLayout frame = (FrameLayout) lifecycle.a(LayoutInflater.from(activity), null, null);
        LinearLayout column = (LinearLayout) frame.getChildAt(0);
        assertTrue(((TextView) column.getChildAt(0)).getText().toString().contains("Google Play services"));
        ((Button) column.getChildAt(1)).performClick();
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void playServicesRunsQueuedWorkOnceConnected() {
        // The first work waits until the main looper has run; work asked for after that runs at
        // once, in order.
        PlayServices services = new PlayServices(activity, "location");
        services.runWhenConnected(() -> calls.add("first"));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        services.runWhenConnected(() -> calls.add("second"));
        assertEquals(List.of("first", "second"), calls);
    }
}
