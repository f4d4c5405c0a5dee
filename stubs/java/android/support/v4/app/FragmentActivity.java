// Stand-in for the support library's FragmentActivity: hands on to the framework's Activity and
// FragmentManager, which do that work.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
