package com.google.android.gms.dynamic;

import android.os.Bundle;

// create
final class a$3 implements a$a {
    final Bundle savedInstanceState;

    a$3(a owner, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public int a() {
        return 1;
    }

    @Override
    public void a(LifecycleDelegate delegate) {
        delegate.a(this.savedInstanceState);
    }
}
