/*
 * Stores string blobs as files in the app cache directory, and exposes them to the web view as
 * "blobStorage" when the bridge context is an AppActivity. Each key maps to a file named "blob_"
 * plus the key, resolved through cacheFile. Get, list and put each run on an AsyncTask, so the
 * file work happens off the calling thread. Get and list return results through JsFunction
 * callbacks, while put has no callback.
 */
package im.happening.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

public class BlobStorageAPI {
	AppBridge bridge;
	
	public BlobStorageAPI(AppBridge bridge) {
		this.bridge = bridge;
		if (this.bridge.context instanceof AppActivity)
			this.bridge.expose("blobStorage", this);
	}
	
	public void release() {
		
	}
	
	/**
	 * Throws IOException for any name whose canonical path does not lie under the cache
	 * directory's canonical path, so a key such as "../x" cannot name a file outside it. The
	 * trailing separator stops a sibling directory that shares the cache path as a prefix from
	 * passing the check.
	 */
	private File cacheFile(String name) throws IOException {
		File base = bridge.context.getCacheDir();
		File file = new File(base, name);
		String basePath = base.getCanonicalPath()+File.separator;
		
		if (!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("invalid blob key: "+name);
		return file;
	}
	
	public void js_get(final String key, final AppWebView.JsFunction callback) {
		new AsyncTask() {
			@Override protected Object doInBackground(Object... params) {
				try {
					BufferedInputStream inStream;
					byte[] buffer;
					File file = cacheFile("blob_"+key);
					
					buffer = new byte[(int)file.length()];
					inStream = new BufferedInputStream(new FileInputStream(file));
					inStream.read(buffer, 0, buffer.length);
					inStream.close();
					// The callback gets null for any failure, including a key that has no file.
					callback.call(new String(buffer, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
					callback.call((String)null);
				}
				return null;
			}
		}.execute();
	}
	
	
	public void js_list(final AppWebView.JsFunction callback) {
		new AsyncTask() {
			@Override protected Object doInBackground(Object... params) {
				File[] fileList;
				List list = new Vector();
				FilenameFilter filter = new FilenameFilter() {
					@Override public boolean accept(File dir, String filename) {
						return filename.startsWith("blob_");
					}				
				};
				
				fileList = bridge.context.getCacheDir().listFiles(filter);
				for (File f : fileList)
					list.add(f.getName().substring(5));
				
				callback.call(new JSONArray(list));
				return null;
			}
		}.execute();
	}
	
	
	public void js_put(final String key, final String value) {
		new AsyncTask() {
			@Override protected Object doInBackground(Object... params) {
				final File file;
				
				try {
					file = cacheFile("blob_"+key);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				
				// A null value deletes the blob instead of writing one.
				if (value == null) {
					file.delete();
				} else {
					File tempFile;
					FileOutputStream outStream;
					
					try {
						// The temp name starts with "." rather than "blob_", so js_list never
						// reports it. The process id keeps the temp names of different processes
						// apart.
						tempFile = cacheFile(".blob_tmp"+key+android.os.Process.myPid());
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
					
					try {
						outStream = new FileOutputStream(tempFile);
						outStream.write(value.getBytes());
						outStream.close();
						// The whole value is written to the temp file before it is renamed over
						// the blob file. On a write failure the temp file is removed and the old
						// blob is left as it was.
						tempFile.renameTo(file);
					} catch (Exception e) {
						e.printStackTrace();
						tempFile.delete();
					}
				}
				return null;
			}
		}.execute();
	}
}
