package im.happening.android;

import java.io.File;
import java.io.FilenameFilter;

final class AppLog$1 implements FilenameFilter {
  @Override
  public boolean accept(File dir, String name)
  {
    return name.startsWith("applog-");
  }
}
