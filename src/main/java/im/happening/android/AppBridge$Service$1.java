package im.happening.android;

class AppBridge$Service$1 implements Runnable {
    final AppBridge$Service service;

    AppBridge$Service$1(AppBridge$Service service) {
      this.service = service;
    }

    @Override
    public void run() {
      AppLog.info("push destroying bridge/web");
      this.service.bridge = null;
    } 
}
