// Stand-in for Google Play services' LocationServices: the location API that a client asks for.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("location");
}
