/*
 * Defers lifecycle calls to a delegate that is created later. Each lifecycle method either
 * forwards to the delegate or, while none exists, wraps the call in a PendingAction, queues it in
 * pendingActions and asks the subclass for the delegate through the abstract a(f). When
 * DelegateCreatedListener receives the delegate, the queue is replayed and then emptied. The
 * teardown-side methods trim the queue by level instead, so a delegate that arrives later does not
 * get calls that were already undone. Until the delegate exists, the view returned by
 * a(LayoutInflater, ...) shows a Google Play services status message instead.
 */
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class a {
    /**
     * Stays null until DelegateCreatedListener sets it; every public method checks it to choose
     * between forwarding and queuing.
     */
    LifecycleDelegate delegate;
    /**
     * Holds every non-null saved-state bundle passed in while no delegate exists, merged into one,
     * so b(Bundle) can still hand that state back; reset to null once the delegate arrives.
     */
    Bundle savedState;
    LinkedList pendingActions;

    private final f delegateCreated = new DelegateCreatedListener();

    // drops queued actions at or above the given lifecycle level
    private void dropPendingActionsFrom(int level) {
        // Removes only from the tail and stops at the first lower level, which relies on actions
        // being queued in call order; e.g. with levels [0, 1, 2, 4, 5] queued, level 4 removes 5
        // and 4 and leaves [0, 1, 2].
        while (!this.pendingActions.isEmpty() && ((PendingAction) this.pendingActions.getLast()).level() >= level) {
            this.pendingActions.removeLast();
        }

    }

    // runs the action now if the delegate exists, otherwise queues it and requests the delegate
    private void runOrQueue(Bundle savedInstanceState, PendingAction pendingAction) {
        if (this.delegate != null) {
            pendingAction.run(this.delegate);
        } else {
            if (this.pendingActions == null) {
                this.pendingActions = new LinkedList();
            }

            this.pendingActions.add(pendingAction);
            if (savedInstanceState != null) {
                // The first bundle is cloned so that later bundles are merged into this class's
                // copy rather than into the caller's bundle.
                if (this.savedState == null) {
                    this.savedState = (Bundle) savedInstanceState.clone();
                } else {
                    this.savedState.putAll(savedInstanceState);
                }
            }

            // The delegate is requested again on every queued call, not just the first one.
            this.a(this.delegateCreated);
        }

    }

    /**
     * Builds a vertical column holding the message for the current availability status, plus a
     * button only when GooglePlayServicesUtil returns a button label for that status.
     */
    public static void b(FrameLayout frame) {
        Context context = frame.getContext();
        int status = GooglePlayServicesUtil.a(context);
        String message = GooglePlayServicesUtil.a(context, status);
        String buttonText = GooglePlayServicesUtil.b(context, status);
        LinearLayout column = new LinearLayout(frame.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(column);
        TextView messageView = new TextView(frame.getContext());
        messageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        messageView.setText(message);
        column.addView(messageView);
        if (buttonText != null) {
            Button button = new Button(context);
            button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            button.setText(buttonText);
            column.addView(button);
            button.setOnClickListener(new OpenStoreListener(context, status));
        }

    }

    /**
     * Returns the frame at once. If the delegate already exists, the action has already filled it;
     * otherwise the frame holds the placeholder from a(FrameLayout) until the replayed action
     * clears it.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        this.runOrQueue(savedInstanceState, new CreateViewAction(frame, inflater, container, savedInstanceState));
        if (this.delegate == null) {
            this.a(frame);
        }

        return frame;
    }

    public LifecycleDelegate a() {
        return this.delegate;
    }

    public void a(Activity activity, Bundle options, Bundle savedInstanceState) {
        this.runOrQueue(savedInstanceState, new InflateAction(activity, options, savedInstanceState));
    }

    public void a(Bundle savedInstanceState) {
        this.runOrQueue(savedInstanceState, new CreateAction(savedInstanceState));
    }

    /**
     * Overridable hook for the placeholder content; by default it shows the status message and
     * button from b(FrameLayout).
     */
    protected void a(FrameLayout frame) {
        b(frame);
    }

    protected abstract void a(f listener);

    public void b() {
        this.runOrQueue(null, new StartAction());
    }

    /**
     * Without a delegate, copies the merged pending state into outState so that state received
     * before the delegate existed survives another save.
     */
    public void b(Bundle outState) {
        if (this.delegate != null) {
            this.delegate.b(outState);
        } else if (this.savedState != null) {
            outState.putAll(this.savedState);
        }

    }

    public void c() {
        this.runOrQueue(null, new ResumeAction());
    }

    /**
     * This and the next three methods do not queue. Without a delegate they discard queued actions
     * from a level upward: d() drops level 5, e() levels 4 and 5, f() level 2 and up, and g()
     * everything except level 0.
     */
    public void d() {
        if (this.delegate != null) {
            this.delegate.c();
        } else {
            this.dropPendingActionsFrom(5);
        }

    }

    public void e() {
        if (this.delegate != null) {
            this.delegate.d();
        } else {
            this.dropPendingActionsFrom(4);
        }

    }

    public void f() {
        if (this.delegate != null) {
            this.delegate.e();
        } else {
            this.dropPendingActionsFrom(2);
        }

    }

    public void g() {
        if (this.delegate != null) {
            this.delegate.f();
        } else {
            this.dropPendingActionsFrom(1);
        }

    }

    /**
     * Has no queue fallback: without a delegate the call is simply ignored.
     */
    public void h() {
        if (this.delegate != null) {
            this.delegate.g();
        }

    }

    // an action queued until the delegate exists
    interface PendingAction {
        // its lifecycle level
        int level();

        // runs it on the delegate
        void run(LifecycleDelegate delegate);
    }

    // stores the created delegate, then runs the queued actions on it in order
    final class DelegateCreatedListener implements f {
        /**
         * The queue is cleared after the replay so the actions never run twice. The saved state is
         * dropped because b(Bundle) asks the delegate from now on.
         */
        @Override
        public void a(LifecycleDelegate delegate) {
            a.this.delegate = delegate;
            Iterator actions = pendingActions.iterator();
            while (actions.hasNext()) {
                ((PendingAction) actions.next()).run(a.this.delegate);
            }

            pendingActions.clear();
            savedState = null;
        }
    }

    // inflate
    static final class InflateAction implements PendingAction {
        final Activity activity;
        final Bundle options;
        final Bundle savedInstanceState;

        InflateAction(Activity activity, Bundle options, Bundle savedInstanceState) {
            this.activity = activity;
            this.options = options;
            this.savedInstanceState = savedInstanceState;
        }

        @Override
        public int level() {
            // Levels exist only for dropPendingActionsFrom; the actions here use 0, 1, 2, 4 and 5,
            // with no level 3.
            return 0;
        }

        @Override
        public void run(LifecycleDelegate delegate) {
            delegate.a(this.activity, this.options, this.savedInstanceState);
        }
    }

    // create
    static final class CreateAction implements PendingAction {
        final Bundle savedInstanceState;

        CreateAction(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
        }

        @Override
        public int level() {
            return 1;
        }

        @Override
        public void run(LifecycleDelegate delegate) {
            delegate.a(this.savedInstanceState);
        }
    }

    // create view: the delegate's view takes the place of the frame's content
    static final class CreateViewAction implements PendingAction {
        final FrameLayout frame;
        final LayoutInflater inflater;
        final ViewGroup container;
        final Bundle savedInstanceState;

        CreateViewAction(FrameLayout frame, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.frame = frame;
            this.inflater = inflater;
            this.container = container;
            this.savedInstanceState = savedInstanceState;
        }

        @Override
        public int level() {
            return 2;
        }

        @Override
        public void run(LifecycleDelegate delegate) {
            // Removing all views first discards the placeholder that a(LayoutInflater, ...) put
            // into the frame.
            this.frame.removeAllViews();
            this.frame.addView(delegate.a(this.inflater, this.container, this.savedInstanceState));
        }
    }

    // the status button: opens the store page of Google Play services, which fixes that status
    static final class OpenStoreListener implements View.OnClickListener {
        final Context context;

        OpenStoreListener(Context context, int status) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
            // The flag is needed because the stored context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
    }

    // start
    static final class StartAction implements PendingAction {
        @Override
        public int level() {
            return 4;
        }

        @Override
        public void run(LifecycleDelegate delegate) {
            delegate.a();
        }
    }

    // resume
    static final class ResumeAction implements PendingAction {
        @Override
        public int level() {
            return 5;
        }

        @Override
        public void run(LifecycleDelegate delegate) {
            delegate.b();
        }
    }
}
