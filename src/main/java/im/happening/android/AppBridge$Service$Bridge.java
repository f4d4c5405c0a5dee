package im.happening.android;

import android.content.Context;

class AppBridge$Service$Bridge extends AppBridge {
    final AppBridge$Service service;

    public AppBridge$Service$Bridge(AppBridge$Service service, Context context, AppWebView webView) {
      super(context, webView);
      this.service = service;
    } 

    public boolean js_stealth(int minutes) {
      return this.service.startStealth(minutes);
    } 
}
