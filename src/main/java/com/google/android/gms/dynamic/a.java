package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.LinkedList;

public abstract class a {
    LifecycleDelegate a;
    Bundle b_2;
    LinkedList c;

    private final f d = new a$1(this);

    // drops queued actions at or above the given lifecycle level
    private void a(int level) {
        while (!this.c.isEmpty() && ((a$a) this.c.getLast()).a() >= level) {
            this.c.removeLast();
        }

    }

    // runs the action now if the delegate exists, otherwise queues it and requests the delegate
    private void a(Bundle savedInstanceState, a$a pendingAction) {
        if (this.a != null) {
            pendingAction.a(this.a);
        } else {
            if (this.c == null) {
                this.c = new LinkedList();
            }

            this.c.add(pendingAction);
            if (savedInstanceState != null) {
                if (this.b_2 == null) {
                    this.b_2 = (Bundle) savedInstanceState.clone();
                } else {
                    this.b_2.putAll(savedInstanceState);
                }
            }

            this.a(this.d);
        }

    }

    public static void b(FrameLayout frame) {
        Context context = frame.getContext();
        int status = GooglePlayServicesUtil.a(context);
        String message = GooglePlayServicesUtil.a(context, status);
        String buttonText = GooglePlayServicesUtil.b(context, status);
        LinearLayout column = new LinearLayout(frame.getContext());
        column.setOrientation(1);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(-2, -2);
        column.setLayoutParams(columnParams);
        frame.addView(column);
        TextView messageView = new TextView(frame.getContext());
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(-2, -2);
        messageView.setLayoutParams(messageParams);
        messageView.setText(message);
        column.addView(messageView);
        if (buttonText != null) {
            Button button = new Button(context);
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(-2, -2);
            button.setLayoutParams(buttonParams);
            button.setText(buttonText);
            column.addView(button);
            button.setOnClickListener(new a$5(context, status));
        }

    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        this.a(savedInstanceState, new a$4(this, frame, inflater, container, savedInstanceState));
        if (this.a == null) {
            this.a(frame);
        }

        return frame;
    }

    public LifecycleDelegate a() {
        return this.a;
    }

    public void a(Activity activity, Bundle options, Bundle savedInstanceState) {
        this.a(savedInstanceState, new a$2(this, activity, options, savedInstanceState));
    }

    public void a(Bundle savedInstanceState) {
        this.a(savedInstanceState, new a$3(this, savedInstanceState));
    }

    protected void a(FrameLayout frame) {
        b(frame);
    }

    protected abstract void a(f listener);

    public void b() {
        this.a(null, new a$6(this));
    }

    public void b(Bundle outState) {
        if (this.a != null) {
            this.a.b(outState);
        } else if (this.b_2 != null) {
            outState.putAll(this.b_2);
        }

    }

    public void c() {
        this.a(null, new a$7(this));
    }

    public void d() {
        if (this.a != null) {
            this.a.c();
        } else {
            this.a(5);
        }

    }

    public void e() {
        if (this.a != null) {
            this.a.d();
        } else {
            this.a(4);
        }

    }

    public void f() {
        if (this.a != null) {
            this.a.e();
        } else {
            this.a(2);
        }

    }

    public void g() {
        if (this.a != null) {
            this.a.f();
        } else {
            this.a(1);
        }

    }

    public void h() {
        if (this.a != null) {
            this.a.g();
        }

    }
}
