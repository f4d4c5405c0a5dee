/*
 * Robolectric tests of the account, blobStorage, contacts, facebook, keyboard and picker
 * namespaces, called the way the page calls them. Account data is seeded through shadows, and
 * contact rows through the ContactsStandIn provider that AppTest registers. Answers are compared
 * as exact script text or parsed with awaitAnswer.
 */
package im.happening.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ClipboardManager;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ApisTest extends AppTest {

    @Test
    public void accountListAndAuthToken() throws Exception {
        AccountManager manager = AccountManager.get(activity);
        Account account = new Account("me@example.com", "com.google");
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, "mail", "tok-1");
        // list answers the account names as a JSON array.
        assertEquals("[\"me@example.com\"]", call("account", "list", "[]"));

        // authToken takes the account type, the account name, the token type, whether it may ask
        // the user, and a callback. For an unknown account it answers false and a message instead
        // of a token.
        call("account", "authToken", "[\"com.google\",\"me@example.com\",\"mail\",false,\"_androidCb_1\"]");
        assertEquals("_androidCall(\"1\",[\"tok-1\"]);", awaitJs());
        call("account", "authToken", "[\"com.google\",\"nobody@example.com\",\"mail\",false,\"_androidCb_2\"]");
        assertEquals("_androidCall(\"2\",[false,\"no such account\"]);", awaitJs());
    }

    @Test
    public void authTokenInteractsThroughAnActivityResult() throws Exception {
        AccountManager manager = AccountManager.get(activity);
        Account account = new Account("me@example.com", "com.google");
        shadowOf(manager).addAuthenticator("com.google");
        shadowOf(manager).addAccount(account);
        // With true and an authenticator present, the request starts an activity for a result. The
        // token set afterwards is read when the result arrives with that request code.
        call("account", "authToken", "[\"com.google\",\"me@example.com\",\"mail\",true,\"_androidCb_1\"]");
        shadowOf(Looper.getMainLooper()).idle();
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        manager.setAuthToken(account, "mail", "granted");
        activity.onActivityResult(request, Activity.RESULT_OK, null);
        assertEquals("_androidCall(\"1\",[\"granted\"]);", awaitJs());
    }

    @Test
    public void blobStoragePutGetListDelete() throws Exception {
        // put then get gives the same string back; after null is put for the key, get answers
        // null.
        call("blobStorage", "put", "[\"k1\",\"value one\"]");
        call("blobStorage", "get", "[\"k1\",\"_androidCb_1\"]");
        assertEquals("_androidCall(\"1\",[\"value one\"]);", awaitJs());
        call("blobStorage", "list", "[\"_androidCb_2\"]");
        assertEquals("_androidCall(\"2\",[[\"k1\"]]);", awaitJs());
        call("blobStorage", "put", "[\"k1\",null]");
        call("blobStorage", "get", "[\"k1\",\"_androidCb_3\"]");
        assertEquals("_androidCall(\"3\",[null]);", awaitJs());
    }

    @Test
    public void blobKeyEscapingTheCacheDirIsRefused() throws Exception {
        // A key containing ../ must not write outside the cache dir: get answers null, and no file
        // appears two levels above it.
        call("blobStorage", "put", "[\"/../../escaped\",\"x\"]");
        call("blobStorage", "get", "[\"/../../escaped\",\"_androidCb_1\"]");
        assertEquals("_androidCall(\"1\",[null]);", awaitJs());
        assertFalse(new java.io.File(activity.getCacheDir().getParentFile().getParentFile(), "escaped").exists());
    }

    private void addContact(int contactId, String mimetype, String data1) {
        // One Data row per call. data1 holds the value, and the answer names it after the last
        // part of the mimetype, such as phone_v2.
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put("data1", data1);
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Test
    public void contactsReadPagesWithTheRemainder() throws Exception {
        // Seven rows: a name and a phone for each of contacts 1 to 3, plus a second phone for
        // contact 3.
        for (int id = 1; id <= 3; id++) {
            addContact(id, "vnd.android.cursor.item/name", "Person " + id);
            addContact(id, "vnd.android.cursor.item/phone_v2", "555-000" + id);
        }
        addContact(3, "vnd.android.cursor.item/phone_v2", "555-9999");

        // read takes a callback, a limit and an optional offset. It answers a page keyed by
        // contact id, plus the count of rows left: 7 rows − 3 read = 4.
        call("contacts", "read", "[{\"cb\":\"_androidCb_1\",\"limit\":3}]");
        JSONArray args = awaitAnswer();
        JSONObject page = args.getJSONObject(0);
        assertEquals(4, args.getInt(1)); // 7 rows, 3 read
        assertEquals("555-0003", page.getJSONObject("3").getString("phone_v2"));
        // A second value of the same kind gets _2 appended to its name.
        assertEquals("555-9999", page.getJSONObject("3").getString("phone_v2_2"));
        assertFalse(page.has("1"));

        // From offset 5 only 2 of the 7 rows remain, so the count left is 0.
        call("contacts", "read", "[{\"cb\":\"_androidCb_2\",\"limit\":3,\"offset\":5}]");
        args = awaitAnswer();
        assertEquals("Person 1", args.getJSONObject(0).getJSONObject("1").getString("display_name"));
        assertEquals(0, args.getInt(1));
    }

    @Test
    public void contactsUriToData() throws Exception {
        addContact(5, "vnd.android.cursor.item/email_v2", "five@example.com");
        // uriToData answers the data of the contact the URI names, with values named as in read.
        String data = call("contacts", "uriToData", "[\"content://com.android.contacts/contacts/5\"]");
        assertEquals("five@example.com", new JSONObject(data).getString("email_v2"));
    }

    @Test
    public void facebookLoginTokenAndLog() throws Exception {
        // onToken is registered first, so the login's token reaches callback 1, together with
        // false.
        call("facebook", "onToken", "[\"_androidCb_1\"]");
        call("facebook", "login", "[{\"permissions\":[\"email\"]}]");
        String js = awaitJs();
        JSONObject current = new JSONObject(call("facebook", "getCurrent", "[]"));
        assertEquals("_androidCall(\"1\",[\"" + current.getString("token") + "\",false]);", js);
        assertEquals("[\"email\"]", current.getJSONArray("permissions").toString());
        // expires is in milliseconds, so it is compared with the current time.
        assertTrue(current.getLong("expires") > System.currentTimeMillis());
        call("facebook", "log", "[\"opened\"]");
        // log takes an event name and an optional number.
        call("facebook", "log", "[\"spent\",2.5]");
        call("facebook", "logout", "[]");
        assertEquals("null", call("facebook", "getCurrent", "[]"));
    }

    @Test
    public void keyboardClipboardShowHideAndHeight() throws Exception {
        assertEquals("null", call("keyboard", "getClipboard", "[]")); // nothing copied yet
        call("keyboard", "toClipboard", "[\"copied\"]");
        assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("\"copied\"", call("keyboard", "getClipboard", "[]"));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // show and hide are checked through the input method shadow.
        call("keyboard", "show", "[]");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call("keyboard", "hide", "[]");
        assertFalse(shadowOf(imm).isSoftInputVisible());

        call("keyboard", "on", "[\"_androidCb_1\"]");
        // The height is reset so the layout change below counts as new. Laying out the decor view
        // 300 px taller than the visible frame gives a keyboard height of 300.
        activity.bridge.keyboard.keyboardHeight = 0;
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        activity.getWindow().getDecorView().layout(0, 0, frame.right, frame.bottom + 300);
        activity.bridge.keyboard.onGlobalLayout();
        assertEquals("_androidCall(\"1\",[300]);", awaitJs());
        // A listener added later is told the current height at once.
        call("keyboard", "on", "[\"_androidCb_2\"]");
        assertEquals("_androidCall(\"2\",[300]);", awaitJs());
    }

    @Test
    public void pickerDateAndTime() throws Exception {
        // Months in the call count from 1. Month 2 shows as DatePicker month 1, and the picked
        // month 0 comes back as 1.
        call("picker", "date", "[2024,2,29,\"_androidCb_1\"]");
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, date.getDatePicker().getMonth());
        date.updateDate(2025, 0, 31);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("_androidCall(\"1\",[2025,1,31]);", awaitJs());

        call("picker", "time", "[13,45,\"_androidCb_2\"]");
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("_androidCall(\"2\",[13,45]);", awaitJs());

        call("picker", "date", "[2024,2,29,\"_androidCb_3\"]");
        shadowOf(Looper.getMainLooper()).idle();
        // After the activity is recreated, the pending date picker is not shown again.
        activity.recreate(); // the system makes the activity anew, with a new page
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppActivity.instance.getFragmentManager().findFragmentByTag("datePicker"));
    }
}
