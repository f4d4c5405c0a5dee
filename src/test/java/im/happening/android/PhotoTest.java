/*
 * Drives the photo calls as the page would, through the inherited call helper, and reads each
 * callback's arguments with awaitAnswer. Both tests start from the same generated JPEG in the
 * activity's cache and pass its file URI. The first checks that a rotated, cropped result is saved
 * and then served back through the photo content provider in three ways: whole, scaled by a #25
 * suffix, or proxied from an encoded source URI. It also checks that exif answers both for that
 * result and for a URI with no row. The second checks the inline data URI and the failure answer.
 */
package im.happening.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;

public class PhotoTest extends AppTest {

    // a 200x100 JPEG, red above and blue below
    private File picture() throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, y < 50 ? 0xff0000 : 0x0000ff);
            }
        }
        File file = new File(activity.getCacheDir(), "source.jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Reads a content URI through the activity's resolver, so the app's provider answers, and
     * decodes whatever bytes it serves.
     */
    private Bitmap open(String uri) throws Exception {
        ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void transformRotatesCropsAndSavesForTheProvider() throws Exception {
        String source = Uri.fromFile(picture()).toString();
        // A quarter turn makes the 200x100 source 100 wide and 200 tall; left 0.5 with width 0.5
        // keeps x from 50 to 100, hence the 50x200 checked below.
        call("photo", "transform", "[{\"uri\":\"" + source + "\",\"rotate\":1,\"left\":0.5,\"width\":0.5,\"filename\":\"out.jpg\",\"cb\":\"_androidCb_1\"}]");
        JSONArray saved = awaitAnswer();
        // The answer is true, then the saved file's path, then its content URI.
        assertEquals(true, saved.get(0));
        assertEquals("content://im.happening.android.photo/raw/out.jpg", saved.getString(2));
        Bitmap out = BitmapFactory.decodeFile(saved.getString(1));
        assertEquals(50, out.getWidth());
        assertEquals(200, out.getHeight());
        int pixel = out.getPixel(25, 100); // the right half of the turned picture: its red top
        // JPEG is lossy, so colours are checked by threshold; red in the right half means rotate 1
        // turns the picture clockwise.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 50);

        Bitmap passthrough = open(saved.getString(2));
        assertEquals(50, passthrough.getWidth());
        Bitmap sized = open(saved.getString(2) + "#25");
        assertEquals(50, sized.getHeight());
        Bitmap proxied = open("content://im.happening.android.photo/" + Uri.encode(source) + "#25");
        assertEquals(50, proxied.getWidth());

        call("photo", "exif", "[\"" + saved.getString(2) + "\",\"_androidCb_2\"]");
        assertTrue(awaitAnswer().getJSONObject(0).has("orientation"));
        call("photo", "exif", "[\"content://com.android.contacts/data\",\"_androidCb_3\"]"); // a query that finds no row
        assertEquals("content://com.android.contacts/data", awaitAnswer().getJSONObject(0).getString("uri"));
    }

    @Test
    public void transformAnswersADataUriOrTheError() throws Exception {
        call("photo", "transform", "[{\"uri\":\"" + Uri.fromFile(picture()) + "\",\"roughSize\":50,\"cb\":\"_androidCb_1\"}]");
        String data = awaitAnswer().getString(0);
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        // Skips the 23 characters of the data: prefix before decoding the Base64 body.
        byte[] jpeg = android.util.Base64.decode(data.substring(23), 0);
        assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        call("photo", "transform", "[{\"uri\":\"file:///no/such.jpg\",\"cb\":\"_androidCb_2\"}]");
        assertEquals(false, awaitAnswer().get(0));
    }
}
