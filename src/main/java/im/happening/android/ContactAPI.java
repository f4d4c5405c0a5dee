/*
 * Reads the device contacts data table and folds its rows into one map per contact id, and exposes
 * this to the web view as "contacts" when the context is an AppActivity. queryContacts does the
 * query and the folding. js_read calls it on an AsyncTask with paging taken from its options and
 * reports how many rows remain. js_uriToData calls it synchronously for the single contact behind
 * a content URI. Name rows are spread into named fields through columnMap, and every other row
 * type keeps its data1 value under its short mime type.
 */
package im.happening.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ContactAPI {
	AppBridge bridge;
	/**
	 * Maps the data1 to data9 columns of a structured-name row to the field names used in the
	 * result, so data2 becomes "given_name".
	 */
	Map columnMap;
	
	public ContactAPI(AppBridge bridge) {
		this.bridge = bridge;
		if (this.bridge.context instanceof AppActivity)
			this.bridge.expose("contacts", this);
		
		columnMap = new HashMap();
		columnMap.put("data1", "display_name");
		columnMap.put("data2", "given_name");
		columnMap.put("data3", "family_name");
		columnMap.put("data4", "prefix_name");
		columnMap.put("data5", "middle_name");
		columnMap.put("data6", "suffix_name");
		columnMap.put("data7", "phonetic_given_name");
		columnMap.put("data8", "phonetic_middle_name");
		columnMap.put("data9", "phonetic_family_name");
	}
	
	
	/**
	 * Returns a map from contact id to that contact's detail map. A null contactId reads all
	 * contacts, and limit and offset only take effect when they are above zero.
	 */
	final Map queryContacts(String contactId, int limit, int offset) {
		Cursor cursor;
		Map data = new HashMap();
		String[] columns;
		ContentResolver contentResolver;
		String sortOrder = "contact_id DESC";
		
		Set columnSet = new HashSet(Arrays.asList(new String[] {
							ContactsContract.Contacts.Entity._ID,
							ContactsContract.Contacts.Entity.CONTACT_ID,
							ContactsContract.Contacts.Entity.MIMETYPE,
							ContactsContract.Contacts.Entity.IS_PRIMARY,
							ContactsContract.Contacts.Entity.IS_SUPER_PRIMARY,
							ContactsContract.Contacts.Entity.DATA1,
							ContactsContract.Contacts.Entity.DATA2,
							ContactsContract.Contacts.Entity.DATA3,
							ContactsContract.Contacts.Entity.DATA4,
							ContactsContract.Contacts.Entity.DATA5,
							ContactsContract.Contacts.Entity.DATA6,
							ContactsContract.Contacts.Entity.DATA7,
							ContactsContract.Contacts.Entity.DATA8,
							ContactsContract.Contacts.Entity.DATA9,
							ContactsContract.Contacts.Entity.DATA10,
							ContactsContract.Contacts.Entity.DATA11,
							ContactsContract.Contacts.Entity.DATA12,
							ContactsContract.Contacts.Entity.DATA13,
							ContactsContract.Contacts.Entity.DATA14,
							ContactsContract.Contacts.Entity.DATA15,
							ContactsContract.Contacts.Entity.LAST_TIME_CONTACTED,
							ContactsContract.Contacts.Entity.TIMES_CONTACTED,
							ContactsContract.Contacts.Entity.STARRED,
							ContactsContract.Contacts.Entity.DATA_VERSION,
							ContactsContract.Contacts.Entity.DISPLAY_NAME,
		}));
		
		// The photo URI columns are requested only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			columnSet.add(ContactsContract.Contacts.Entity.PHOTO_URI);
			columnSet.add(ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI);
		}
		
		columns = (String[])columnSet.toArray(new String[columnSet.size()]);
		
		// Paging is added by appending to the sort order text, so limit 100 with offset 200 gives
		// "contact_id DESC LIMIT 100 OFFSET 200". Limit and offset count data rows, not contacts,
		// so the rows of one contact can be split across pages.
		if (limit > 0)
			sortOrder += " LIMIT "+limit;
		
		if (offset > 0)
			sortOrder += " OFFSET "+offset;
		
		contentResolver = bridge.context.getContentResolver();
		cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, columns, contactId == null ? null : "contact_id=?",
					contactId == null ? null : new String[] {contactId}, sortOrder);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
				String mimeTypeShort = mimeType.replace("vnd.android.cursor.item/", "");
				boolean isName = mimeType != null && mimeType.equals("vnd.android.cursor.item/name");
				String rowContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				Map detail;
				String contactName = null;
				
				// Rows of the same contact add to the same detail map, which is stored back into
				// data after each row.
				if ((detail = (Map)data.get(rowContactId)) == null)
					detail = new HashMap();
				
				for (String col : cursor.getColumnNames()) {
					if (col == null || col.length() == 0)
						continue;
					
					int colIndex = cursor.getColumnIndex(col);
					
					// skip blob columns
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && cursor.getType(colIndex) == Cursor.FIELD_TYPE_BLOB)
						continue;
					
					// A stored "0" is dropped just like null, so flags such as starred appear only
					// when they are set.
					String value = cursor.getString(colIndex);
					
					// don't use empty fields
					if (value == null || value.equals("0"))
						continue;
					
					// A name row keeps only the columns listed in columnMap. Every other column of
					// that row, including the starred and photo columns, is ignored.
					if (isName) {
						String columnName = (String)columnMap.get(col);
						
						if (columnName != null && columnName.length() != 0)
							detail.put(columnName, value);
					} else {
						if (col.equals(ContactsContract.Data.MIMETYPE)) {
							mimeTypeShort = value.replace("vnd.android.cursor.item/", "");
						} else if (col.equals(ContactsContract.Contacts.Entity.STARRED)) {
							detail.put("is_starred", value);
						} else if (col.equals(ContactsContract.Contacts.Entity.LAST_TIME_CONTACTED)) {
							detail.put("last_time_contacted", value);
						} else if (col.equals(ContactsContract.Contacts.Entity.TIMES_CONTACTED)) {
							detail.put("times_contacted", value);
						} else if (col.equals(ContactsContract.Contacts.Entity.DATA_VERSION)) {
							// The data versions from each row of a contact are concatenated, so
							// rows with versions "3" and "1" give "31".
							String previousVersion = (String)detail.get("data_version");
							
							if (previousVersion == null)
								previousVersion = "";
							detail.put("data_version", previousVersion+value);
						} else if (col.equals(ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI)) {
							detail.put("photo_thumb_uri", value);
						} else if (col.equals(ContactsContract.Contacts.Entity.PHOTO_URI)) {
							detail.put("photo_uri", value);
						} else if (col.equals("data1")) {
							// For a non-name row, data1 is the only data column kept; data2 to
							// data15 are dropped.
							contactName = value;
						}
					}
				}
				
				// store the data1 value under the short mimetype, numbering duplicates
				if (contactName != null && contactName.length() != 0) {
					int seq = 1;
					String mimeKey = mimeTypeShort;
					
					// A repeated identical value reuses its existing key. For example, phone rows
					// "555-1" then "555-2" are stored as "phone_v2" and "phone_v2_2", while a
					// second "555-1" just overwrites "phone_v2".
					while (detail.containsKey(mimeKey) && !((String)detail.get(mimeKey)).equals(contactName))
						mimeKey = mimeTypeShort+"_"+(++seq);
					
					detail.put(mimeKey, contactName);
				}
				
				data.put(rowContactId, detail);
			}
			cursor.close();
		}
		return data;
	}
	
	
	public void release() {
		
	}
	
	
	/**
	 * The options are read as follows: "cb" is the callback, "offset" defaults to 0 and "limit"
	 * defaults to 100.
	 */
	public void js_read(JSONObject opts) {
		try {
			final AppWebView.JsFunction callback = (AppWebView.JsFunction)opts.opt("cb");
			final int offset = opts.optInt("offset", 0);
			final int limit = opts.optInt("limit", 100);
			opts.optLong("since", 0);
			
			new AsyncTask() {
				@Override protected Object doInBackground(Object... params) {
					try {
						Map data = new HashMap();
						Calendar startTime = Calendar.getInstance();
						// A separate id-only query over the data table gives the total row count.
						// That count decides whether the main query runs at all, and it is used to
						// compute how many rows remain.
						Cursor countCursor = bridge.context.getContentResolver().query(
									ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Contactables._ID}, null, null, ContactsContract.CommonDataKinds.Contactables._ID);
						int rowCount = countCursor.getCount();
						countCursor.close();

						// fill data with last limit items at offset
						AppLog.info("ContactAPI: read(): limit="+limit+", offset="+offset+", rowCount="+rowCount);
						data = rowCount > 0 ? queryContacts(null, limit, offset) : new HashMap();
						
						Calendar endTime = Calendar.getInstance();
						long elapsed = endTime.getTimeInMillis()-startTime.getTimeInMillis();
						AppLog.info("ContactAPI: read() took "+elapsed/1000.0+"s");
						// The second argument is the number of rows beyond this page and is never
						// negative; for example, 250 rows with offset 100 and limit 100 leave 50.
						callback.call(data, Math.max(rowCount-offset-limit, 0));
						
					} catch (Exception e) {
						AppLog.logError("ContactAPI: read() doInBackground exception", e);
						// A failure inside the task reports false plus the exception message. An
						// exception thrown before the task starts is only logged.
						if (callback != null)
							callback.call(false, e.getMessage());
					}
					return null;
				}
			}.execute();
		} catch (Exception e) {
			AppLog.logError("ContactAPI: read() exception", e);
		}
	}
	
	
	/**
	 * Returns the detail map of the contact whose _ID is in the first row of the URI's query, or
	 * null when there is no row or any step fails. It runs on the calling thread and queries
	 * without paging, since limit and offset are -1.
	 */
	public Map js_uriToData(String uriString) {
		Map globalData = null;
		
		try {
			Cursor cursor;
			Uri uri = Uri.parse(uriString);
			
			cursor = bridge.context.getContentResolver().query(uri, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.Entity._ID));
				globalData = queryContacts(contactId, -1, -1);
				
				if (globalData != null && globalData.size() >= 0)
					globalData = (Map)globalData.get(contactId);
			}
			cursor.close();
		} catch (Exception e) {
			AppLog.logError("ContactAPI: js_uriToData()", e);
		}
		
		return globalData;
	}
}
