/*
 * Shows native date and time pickers for the web page and passes the chosen values to a script
 * callback. js_date and js_time require the bridge context to be a FragmentActivity. On its UI
 * thread, they dismiss the picker kept in the fragment field and show a new PickerFragment holding
 * the type, the initial Calendar and the callback. The fragment builds a DatePickerDialog or a
 * 24-hour TimePickerDialog and answers with (year, month, day) using 1-based months, or with
 * (hour, minute).
 */
package im.happening.android;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class PickerAPI {

    /**
     * The lint check is suppressed because the state passes through a non-default constructor and
     * is not saved. A fragment recreated by the system therefore has null fields.
     */
    @SuppressLint("ValidFragment")
    public static class PickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        String type;
        Calendar calendar;
        AppWebView.JsFunction callback;

        /**
         * Used when the system recreates the fragment; callback stays null, and onCreate then
         * dismisses it.
         */
        public PickerFragment() {
        }

        public PickerFragment(String type, Calendar calendar, AppWebView.JsFunction callback) {
            this.type = type;
            this.calendar = calendar;
            this.callback = callback;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // recreated by the system: the page that asked, and its callback, are gone
            if (callback == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = calendar;
            // Any type other than "date" gets the time dialog.
            if ("date".equals(type)) {
                return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            } else {
                return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), true);
            }
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are 0-based, so December arrives as 11 and is sent as 12, matching
            // what js_date received.
            callback.call(year, month + 1, day);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            callback.call(hour, minute);
        }
    }

    AppBridge bridge;

    public PickerAPI(AppBridge bridge) {
        this.bridge = bridge;
        this.bridge.expose("picker", this);
    }

    public void release() {
    }

    public PickerFragment fragment;

    /**
     * Called from the UI-thread runnables so that only one picker is shown at a time.
     */
    void  js_cancel() {
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    public void js_date(final int year, final int month, final int day, final AppWebView.JsFunction callback) {
        if (!(bridge.context instanceof FragmentActivity)) {
            AppLog.error("picker no FragmentActivity");
            return;
        }
        final FragmentActivity activity  = ((FragmentActivity)bridge.context);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                js_cancel();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // Turns the 1-based month from script into Calendar's 0-based month.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                fragment = new PickerFragment("date", calendar, callback);
                fragment.show(activity.getSupportFragmentManager(), "datePicker");
            }
        });
    }

    public void js_time(final int hour, final int minute, final AppWebView.JsFunction callback) {
        if (!(bridge.context instanceof FragmentActivity)) {
            AppLog.error("picker no FragmentActivity");
            return;
        }
        final FragmentActivity activity  = ((FragmentActivity)bridge.context);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                js_cancel();
                Calendar calendar = Calendar.getInstance();
                // The date fields keep today's values; the time dialog reads only hour and minute.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                fragment = new PickerFragment("time", calendar, callback);
                fragment.show(activity.getSupportFragmentManager(), "timePicker");
            }
        });
    }
}
