/*
 * Gives a web page photo operations through the app bridge and serves image files through a
 * content provider. js_exif copies the columns of a content URI into a JSON object and adds the
 * camera make and, for /raw/ paths, an EXIF orientation. js_transform decodes an image at reduced
 * resolution on a background task, rotates it in quarter turns, crops it by fractions and returns
 * either a saved JPEG or a base64 data URI. Provider.openFile serves /raw/ names from the pictures
 * folder or proxies other content URIs, rendering downscaled, upright copies into short-lived
 * piccache- files that cleanTmp deletes.
 */
package im.happening.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAPI {

    /**
     * Returns a "happening" subfolder of the shared external folder for the type and creates it if
     * needed. If it still does not exist, it falls back to the app's own external files folder,
     * which can be null when external storage is unavailable.
     */
    static private File getStorageDir(Context context, String type) {
        File packageStoragePath = new File(Environment.getExternalStoragePublicDirectory(type), "happening");
        if (!packageStoragePath.exists()) {
            if (!packageStoragePath.mkdirs()) {
                AppLog.warn("error creating path=" + packageStoragePath.getAbsolutePath());
            } else {
                AppLog.info("created path=" + packageStoragePath.getAbsolutePath());
            }
        }
        // Checked again instead of trusting mkdirs, so that every failed creation ends in the
        // fallback.
        if (!packageStoragePath.exists()) {
            AppLog.warn("unable to create dir " + packageStoragePath.getAbsolutePath());
            packageStoragePath = context.getExternalFilesDir(type);
        }
        return(packageStoragePath);
    }

    static File getPicturesDir(Context context) {
        return(getStorageDir(context, Environment.DIRECTORY_PICTURES));
    }

    /**
     * Maps a name taken from script options or a URI to a file inside the pictures folder and
     * throws FileNotFoundException when the canonical result lies outside it. For example
     * "sub/a.jpg" passes, while "../x" and "a/../../x" are rejected.
     */
    static private File fileInPicturesDir(Context context, String name) throws IOException {
        File base = getPicturesDir(context);
        File file = new File(base, name);
        // With a null base the name is checked against the current working folder instead.
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        // The appended separator stops a sibling such as ".../happening2/x" from matching the
        // prefix ".../happening".
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new FileNotFoundException(name);
        }
        return(file);
    }

    // expose this API object only inside an AppActivity
    public PhotoAPI(AppBridge bridge) {
        this.bridge = bridge;
        // Any other context leaves the object created but never registered under "photo".
        if (this.bridge.context instanceof AppActivity) {
            this.bridge.expose("photo", this);
        }
    }

    public void release() {
    }

    /**
     * Queries the URI and puts every column of the first row into the result as a string, followed
     * by "uri". When a "_data" column holds a readable path, the camera make from that file's EXIF
     * is added as well. cb is called once with the result, also when the cursor is null or a JSON
     * error was logged.
     */
    public void js_exif(String uriStr, final AppWebView.JsFunction cb) {
        Cursor cursor = bridge.context.getContentResolver().query(Uri.parse(uriStr), null, null, null, null);
        final JSONObject result = new JSONObject();
        if (cursor != null) {
            // no row, no columns to read
            String cols[] = cursor.moveToFirst() ? cursor.getColumnNames() : new String[0];
            try {
                for (int i = 0; i < cols.length; i++) {
                    if ("_data".equals(cols[i])) {
                        ExifInterface exif = null;
                        try {
                            // A null or unreadable path throws, and the exception only leaves
                            // "make" out.
                            exif = new ExifInterface(cursor.getString(i));
                        } catch (Exception e) {
                            // no EXIF data available
                        }
                        if (exif != null) {
                            String make = exif.getAttribute(ExifInterface.TAG_MAKE);
                            if (make != null) {
                                result.put("make", make);
                            }
                        }
                    }
                    result.put(cols[i], cursor.getString(i));
                }
                result.put("uri", uriStr);

            } catch (JSONException e) {
                AppLog.logError("exif; exception", e);
            }
            cursor.close();
        } else {
            AppLog.warn("exif; null cursor");
        }
        // Provider.query below returns no columns, so /raw/ URIs it serves get their orientation
        // only from this branch. The value here is a raw EXIF orientation code, while a MediaStore
        // orientation column holds degrees.
        if (!result.has("orientation")) {
            try {
                Uri uri = Uri.parse(uriStr);
                if (uri.getPath().startsWith("/raw/")) {
                    // substring(5) drops the five characters of "/raw/". An escaping name throws,
                    // and the error is logged with orientation left absent.
                    File localFile = fileInPicturesDir(bridge.context, uri.getPath().substring(5));
                    ExifInterface localExif = new ExifInterface(localFile.getAbsolutePath());
                    int orientation = localExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    AppLog.info("exif; alternative orientation: " + orientation);
                    result.put("orientation", orientation);
                }
            } catch (Exception e) {
                AppLog.logError("exif; exception2", e);
            }
        }
        cb.call(result);
    }

    /**
     * Runs off the UI thread. The callback under "cb" receives (true, absolute path, content URI)
     * when "filename" is given, the data URI alone otherwise, or (false, message) on any
     * exception. left, top, width and height are fractions of the rotated image.
     */
    public void js_transform(final JSONObject options) {
        (new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... f) {
                String uriStr = options.optString("uri", null);
                String filename = options.optString("filename", null);
                int rotate = options.optInt("rotate", 0);
                double left = options.optDouble("left", 0.0);
                double top = options.optDouble("top", 0.0);
                double width = options.optDouble("width", 1.0);
                double height = options.optDouble("height", 1.0);
                int roughSize = options.optInt("roughSize", 500);
                int quality = options.optInt("quality", 100);
                final AppWebView.JsFunction cb = (AppWebView.JsFunction)options.opt("cb");
                try {
                    // Decodes twice: first bounds only, then pixels. The stream is reopened
                    // because the first decode has consumed it.
                    InputStream is = bridge.context.getContentResolver().openInputStream(Uri.parse(uriStr));
                    BitmapFactory.Options justBounds = new BitmapFactory.Options();
                    justBounds.inJustDecodeBounds = true;
                    Bitmap bmp = BitmapFactory.decodeStream(is, null, justBounds);
                    is.close();
                    // Sample size comes from the source side that matches the smaller crop
                    // fraction, measured before rotation. With a 3000 px side and roughSize 500,
                    // the value is 6; BitmapFactory rounds it down to 4, so that side decodes at
                    // 750 px. A roughSize of 0 throws ArithmeticException, which is reported
                    // through cb(false, message).
                    int lim = width < height ? justBounds.outWidth : justBounds.outHeight;
                    int sampleSize = lim / roughSize;
                    // A source already smaller than roughSize gives 0, clamped to 1, so images are
                    // never scaled up.
                    if (sampleSize < 1) sampleSize = 1;
                    AppLog.info("transform; " + uriStr + "; [" + justBounds.outWidth + "x" + justBounds.outHeight + "] sampleSize=" + sampleSize);
                    BitmapFactory.Options useRes = new BitmapFactory.Options();
                    useRes.inSampleSize = sampleSize;
                    is = bridge.context.getContentResolver().openInputStream(Uri.parse(uriStr));
                    bmp = BitmapFactory.decodeStream(is, null, useRes);
                    is.close();
                    if (rotate != 0) {
                        Matrix matrix = new Matrix();
                        // rotate counts quarter turns, so 3 means 270 degrees.
                        matrix.postRotate(rotate*90);
                        AppLog.info("transform; rotate=" + rotate + " [" + bmp.getWidth() + "x" + bmp.getHeight() + "]; " + matrix);
                        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                        bmp.recycle();
                        bmp = rotated;
                    }
                    // Fractions are truncated to pixels: on a 750x1000 bitmap, left 0.1 and width
                    // 0.8 give x 75 and width 600. If left+width or top+height exceeds 1,
                    // createBitmap throws IllegalArgumentException, which is reported through the
                    // callback.
                    Bitmap cropped = Bitmap.createBitmap(bmp,
                        (int)(bmp.getWidth() * left),
                        (int)(bmp.getHeight() * top),
                        (int)(bmp.getWidth() * width),
                        (int)(bmp.getHeight() * height)
                        );
                    // createBitmap can return its source when the whole bitmap is requested
                    // unchanged, so the source is recycled only when a new bitmap was made.
                    if (cropped == bmp) {
                        AppLog.info("transform; no new bitmap");
                    } else {
                        bmp.recycle();
                    }
                    if (filename != null) {
                        AppLog.info("transform; saving to file");
                        // Names that escape the pictures folder fail here with
                        // FileNotFoundException.
                        File outfile = PhotoAPI.fileInPicturesDir(bridge.context, filename);
                        OutputStream outs = new BufferedOutputStream(new FileOutputStream(outfile));
                        cropped.compress(Bitmap.CompressFormat.JPEG, quality, outs);
                        outs.close();
                        // The content URI's /raw/ path leads Provider.openFile back to this same
                        // file.
                        cb.call(true, outfile.getAbsolutePath(), "content://im.happening.android.photo/raw/" + filename);
                    } else {
                        AppLog.info("transform; outputting data uri");
                        ByteArrayOutputStream outs = new ByteArrayOutputStream();
                        cropped.compress(Bitmap.CompressFormat.JPEG, quality, outs);
                        // NO_WRAP keeps the base64 text free of line breaks, which would break the
                        // data URI.
                        String datauri = "data:image/jpeg;base64," + Base64.encodeToString(outs.toByteArray(), Base64.NO_WRAP);
                        cb.call(datauri);
                        outs.close();
                    }
                    cropped.recycle();
                } catch (Exception e) {
                    AppLog.logError("PhotoAPI.transform error", e);
                    cb.call(false, e.getMessage());
                }
                return null;
            }
        }).execute();
    }

    // content provider
    public static class Provider extends ContentProvider {

        /**
         * Deletes cache entries named piccache- that are older than 4 seconds, including leftover
         * .tmp files. An already opened descriptor keeps reading after the file is unlinked, so
         * only later requests have to render the image again.
         */
        public void cleanTmp() {
            AppLog.debug("cleanTmp");
            for (File f : getContext().getCacheDir().listFiles()) {
                if (f.getName().startsWith("piccache-")) {
                    if (f.lastModified() <= System.currentTimeMillis() - 4000) {
                        AppLog.debug("unlink " + f);
                        f.delete();
                    }
                }
            }
        }

        /**
         * Only reading through openFile and an empty query are supported; delete, getType, insert
         * and update all throw.
         */
        @Override
        public int delete(Uri uri, String arg1, String[] arg2) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getType(Uri uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean onCreate() {
            return(true);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                AppLog.debug("photoprov serving uri=" + uri.toString());
                String uripath = uri.getPath();
                File refFile = null;
                if (uripath.startsWith("/raw/")) {
                    refFile = fileInPicturesDir(getContext(), uripath.substring(5));
                }
                Uri proxyUri = null;
                int rot;
                InputStream is;
                if (refFile != null) {
                    if (uri.getFragment() == null) {
                        // no size requested: serve the file as is
                        AppLog.debug("photoprov passthrough: " + refFile.toString());
                        // This passthrough is read-write with create, so a /raw/ URI without a
                        // fragment can also write a new file in the pictures folder; the mode
                        // argument is ignored.
                        return(ParcelFileDescriptor.open(refFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
                    }
                    is = new FileInputStream(refFile);
                    ExifInterface ex = new ExifInterface(refFile.getAbsolutePath());
                    // EXIF codes become clockwise degrees. Flip and transpose codes fall to 0, so
                    // they are served unrotated.
                    int orien = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orien) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rot = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rot = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rot = 270;
                            break;
                        default:
                            rot = 0;
                            break;
                    }
                    AppLog.debug("photoprov file=" + refFile);
                } else {
                    proxyUri = Uri.parse(uri.getPath().substring(1));
                    if (proxyUri == null) {
                        AppLog.warn("invalid uri " + uri);
                        return null;
                    }
                    AppLog.info("proxyUri: " + proxyUri.toString());
                    is = getContext().getContentResolver().openInputStream(proxyUri);
                    // For proxied images, the rotation comes from the MediaStore orientation
                    // column in degrees; a missing row counts as 0.
                    Cursor result = getContext().getContentResolver().query(proxyUri, new String[]{
                            MediaStore.Images.ImageColumns.ORIENTATION
                        }, null, null, null);
                    if (result != null && result.moveToFirst()) {
                        rot = result.getInt(0);
                    } else {
                        AppLog.warn("unable to determine orientation of " + proxyUri);
                        rot = 0;
                    }
                    if (result != null) {
                        result.close();
                    }
                    AppLog.debug("protoprov uri=" + proxyUri);
                }

                int maxSide = 1080; // default; the URI fragment overrides it
                if (uri.getFragment() != null) {
                    // A fragment that is not a number throws NumberFormatException, which leads to
                    // the outer catch and a null result.
                    maxSide = Integer.parseInt(uri.getFragment());
                }

                // Get Bounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // This pass only reads the size. It consumes the stream, so each attempt below
                // opens a new one.
                BitmapFactory.decodeStream(is, null, options);
                is.close();
                int w = options.outWidth;
                int h = options.outHeight;

                float fmin;
                // very elongated images keep about twice
                // the max on their long side
                if (h >= w*2) { // tall image
                    fmin = (float)h/(maxSide*2);
                } else if (w >= h*2) { // wide image
                    fmin = (float)w/(maxSide*2);
                } else if (h >= w) { // slit image
                    fmin = (float)w/maxSide;
                } else { // chubby image
                    fmin = (float)h/maxSide;
                }
                // Rounds the needed reduction to the nearest power of two. With maxSide 1080 and a
                // 4000x3000 image, fmin is 3000/1080 ≈ 2.78, log2 ≈ 1.47 rounds to 1, and samp 2
                // gives 2000x1500. A 1000x3000 tall image gives 3000/2160 ≈ 1.39, which rounds to
                // 0, so samp stays 1.
                int samp = 1;
                if (fmin > 1) {
                    int e = (int)Math.round(Math.log(fmin) / Math.log(2.0));
                    samp = 1 << e;
                }
                // on out-of-memory, retry with a doubled sample size

                String cachegen = Util.md5Hex(uripath);
                Bitmap bitmap = null;
                Bitmap finalBitmap = null;
                OutputStream fo = null;
                // Up to three attempts, each with the sample size doubled after an
                // OutOfMemoryError. The cache is looked up for each sample size in turn.
                for (int retry = 0; retry < 3; retry++) {
                    AppLog.info("photoprov sample=" + samp + " from=[" + w + "," + h +"] mime="+options.outMimeType+" rotate="+rot);

                    File cachefile = new File(getContext().getCacheDir(), "piccache-"+cachegen+"-"+samp);
                    // An upright /raw/ file needing no reduction is served as is, read-only this
                    // time, unlike the passthrough above.
                    if (rot == 0 && samp == 1 && refFile != null) {
                        // serve original file
                        AppLog.info("photoprov original");
                        return(ParcelFileDescriptor.open(refFile, ParcelFileDescriptor.MODE_READ_ONLY));
                    }

                    try {
                        // is there already a cached version?
                        ParcelFileDescriptor cacheFd = ParcelFileDescriptor.open(cachefile, ParcelFileDescriptor.MODE_READ_ONLY);
                        AppLog.info("photoprov from cache");
                        return(cacheFd);
                    } catch (FileNotFoundException e) {
                    }

                    try {
                        options = new BitmapFactory.Options();
                        options.inSampleSize = samp;
                        if (proxyUri == null) {
                            is = new FileInputStream(refFile);
                        } else {
                            is = getContext().getContentResolver().openInputStream(proxyUri);
                        }
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        if (rot != 0) {
                            AppLog.debug("photoprov rotating");
                            Matrix matrix = new Matrix();
                            // The pixels are turned upright here, so readers of the cache file do
                            // not depend on orientation metadata.
                            matrix.preRotate(rot);
                            finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        } else {
                            finalBitmap = bitmap;
                        }
                        if (bitmap != finalBitmap) {
                            // the rotated copy replaces the decoded bitmap
                            bitmap.recycle();
                            Runtime.getRuntime().gc();
                            bitmap = null;
                        }

                        // The image is written under a .tmp name and renamed, so the cache lookup
                        // never opens a half-written file.
                        File tmpFile = new File(cachefile.toString() + ".tmp");
                        fo = new FileOutputStream(tmpFile);
                        // JPEG sources stay JPEG and every other type becomes PNG; quality 85 has
                        // no effect on PNG output.
                        finalBitmap.compress(options.outMimeType.equals("image/jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 85, fo);
                        finalBitmap.recycle();
                        finalBitmap = null;
                        fo.close();
                        fo = null;
                        tmpFile.renameTo(cachefile);
                        // Runs cleanTmp now and again after 5 seconds from a one-shot Timer that
                        // then cancels itself. The new cache file is still too young on the first
                        // pass, so it can be reused for about 5 seconds before it is deleted.
                        cleanTmp();
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                PhotoAPI.Provider.this.cleanTmp();
                                timer.cancel();
                            }
                        }, 5000);
                        Runtime.getRuntime().gc();
                        // The descriptor is opened before the timer can delete the file, and it
                        // stays readable afterwards.
                        return ParcelFileDescriptor.open(cachefile, ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (OutOfMemoryError e) {
                        // Doubles the sample size for the next attempt, then closes the streams
                        // and recycles any bitmaps left from the failed one.
                        samp = samp << 1;
                        is.close();
                        if (fo != null) fo.close();
                        if (bitmap != null) bitmap.recycle();
                        if (finalBitmap != null) finalBitmap.recycle();
                        Runtime.getRuntime().gc();
                        AppLog.warn("out of memory");
                    }
                }
                // Reached after three failed attempts; execution then falls through to cleanTmp
                // and a null result.
                AppLog.error("photoprov failed");
            } catch (Exception e) {
                AppLog.logError("photoprov error, uri=" + uri, e);
            }
            cleanTmp();
            return(null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has no columns and no rows, so js_exif reads nothing from it for these
            // URIs.
            return(new MatrixCursor(new String[]{}));
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Set by the constructor; supplies the Context used for content resolution and storage
     * folders.
     */
    AppBridge bridge;
}
