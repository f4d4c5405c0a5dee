package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;

// inflate
final class a$2 implements a$a {
    final Activity activity;
    final Bundle options;
    final Bundle savedInstanceState;

    a$2(a owner, Activity activity, Bundle options, Bundle savedInstanceState) {
        this.activity = activity;
        this.options = options;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public int a() {
        return 0;
    }

    @Override
    public void a(LifecycleDelegate delegate) {
        delegate.a(this.activity, this.options, this.savedInstanceState);
    }
}
