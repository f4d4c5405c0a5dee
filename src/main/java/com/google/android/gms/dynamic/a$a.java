package com.google.android.gms.dynamic;

// an action queued until the delegate exists
interface a$a {
    // its lifecycle level
    int a();

    // runs it on the delegate
    void a(LifecycleDelegate delegate);
}
