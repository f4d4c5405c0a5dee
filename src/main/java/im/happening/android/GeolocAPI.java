/*
 * Holds a Play services client for location, built from the bridge's context, and disconnects it
 * on release.
 */
package im.happening.android;

public class GeolocAPI {

    AppBridge bridge;
    PlayServices playServices;

    public GeolocAPI(AppBridge bridge) {
        this.bridge = bridge;
        this.playServices = new PlayServices(bridge.context, "location");
    }

    public void release() {
        playServices.getClient().disconnect();
    }
}
