// Stand-in for Google Play services' LifecycleDelegate: the lifecycle calls that
// com.google.android.gms.dynamic.a and its pieces make on the delegate.
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleDelegate {
    // inflate
    void a(Activity activity, Bundle options, Bundle savedInstanceState);

    // create
    void a(Bundle savedInstanceState);

    // create view
    View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    // start
    void a();

    // resume
    void b();

    // save instance state
    void b(Bundle outState);

    // pause
    void c();

    // stop
    void d();

    // destroy view
    void e();

    // destroy
    void f();

    // low memory
    void g();
}
