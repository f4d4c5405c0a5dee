package im.happening.android;

class AppLog$ExceptionHandler implements Thread.UncaughtExceptionHandler {
  private Thread.UncaughtExceptionHandler defaultHandler;

  AppLog$ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
    this.defaultHandler = defaultHandler;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    try {
      AppLog.logError("AppLog.uncaughtException", throwable);
      AppLog.persistLog();
    }
    catch (Exception e) {
      AppLog.logError("AppLog.uncaughtException error while handling uncaught exception", e);
    }
    if (this.defaultHandler != null) {
      this.defaultHandler.uncaughtException(thread, throwable);
    }
  }
}
