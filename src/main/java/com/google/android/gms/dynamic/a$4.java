package com.google.android.gms.dynamic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// create view: the delegate's view takes the place of the frame's content
final class a$4 implements a$a {
    final FrameLayout frame;
    final LayoutInflater inflater;
    final ViewGroup container;
    final Bundle savedInstanceState;

    a$4(a owner, FrameLayout frame, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.frame = frame;
        this.inflater = inflater;
        this.container = container;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public int a() {
        return 2;
    }

    @Override
    public void a(LifecycleDelegate delegate) {
        this.frame.removeAllViews();
        this.frame.addView(delegate.a(this.inflater, this.container, this.savedInstanceState));
    }
}
