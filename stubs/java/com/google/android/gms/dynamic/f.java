// Stand-in for Google Play services' delegate listener: told of the created delegate.
package com.google.android.gms.dynamic;

public interface f {
    void a(LifecycleDelegate delegate);
}
