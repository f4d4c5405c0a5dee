package im.happening.android;

import java.io.File;
import java.util.Comparator;

final class AppLog$2 implements Comparator {
  public int compareByModified(File first, File second)
  {
    if (first.lastModified() > second.lastModified()) {
      return 1;
    }
    return -1;
  }

  @Override
  public int compare(Object first, Object second) {
    return compareByModified((File)first, (File)second);
  }
}
