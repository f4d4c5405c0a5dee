package com.google.android.gms.dynamic;

// resume
final class a$7 implements a$a {
    a$7(a owner) {
    }

    @Override
    public int a() {
        return 5;
    }

    @Override
    public void a(LifecycleDelegate delegate) {
        delegate.b();
    }
}
