package com.google.android.gms.dynamic;

// start
final class a$6 implements a$a {
    a$6(a owner) {
    }

    @Override
    public int a() {
        return 4;
    }

    @Override
    public void a(LifecycleDelegate delegate) {
        delegate.a();
    }
}
