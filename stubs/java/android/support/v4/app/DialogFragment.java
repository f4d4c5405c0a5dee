// Stand-in for the support library's DialogFragment: the framework's DialogFragment does that work.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
