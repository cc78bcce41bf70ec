/*
 * Tests ProfilePicManager's upload and download of a profile picture against a local
 * PictureServer. The server is started fresh in setUp and closed in tearDown. Both helpers run the
 * real manager calls and then poll the Robolectric main looper until a result shows: a new toast
 * for uploads, or a local broadcast for downloads. The tests then compare toast text, stored
 * hashes and file bytes.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.inaani.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.pictures.PictureServer;

/** ProfilePicManager's nonce handshake with the picture server: md5(nonce + user + password), and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class PictureHandshakeTest {

    private static final String URL = "http://127.0.0.1:9700/";
    private PictureServer server;
    private Activity activity;
    private File picked;

    @Before
    public void setUp() throws Exception {
        // The server loads its data from pictures.txt and keeps uploads in a new temporary
        // directory, so uploads from one test are gone in the next.
        server = new PictureServer(Paths.get("stubs/java/stubs/pictures/pictures.txt"), Files.createTempDirectory("pictures"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The picture every upload sends, written into the activity's cache dir by ChatTest.jpeg.
        picked = ChatTest.jpeg(new File(activity.getCacheDir(), "picked.jpg"), 0xcc3333);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String upload(String username, String password) throws Exception {
        // Counting toasts first lets the loop wait for a new one. It polls up to 100 times at 50
        // ms (about five seconds), idling the main looper so toasts posted from background work
        // get shown. On timeout the text returned is whatever toast came last, which may be an
        // older one.
        int shown = ShadowToast.shownToastCount();
        new ProfilePicManager(activity).uploadProfilePic(URL, null, username, password, picked.getPath());
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private byte[] download(String target) throws Exception {
        File file = new File(activity.getCacheDir(), target + ".jpg");
        // Deleting first ensures the bytes read at the end come from this download alone.
        file.delete();
        final boolean[] done = {false};
        // Any broadcast with this action counts as the download being finished. The loop below
        // waits on it the same way upload waits on a toast.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        // Always signs in as 15555550100 and fetches the picture of target.
        new ProfilePicManager(activity).downloadProfilePic(file, null, URL, "15555550100", "s3cret", target);
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void uploadIsRefusedUnlessUserAndPasswordCheckOut() throws Exception {
        // A wrong password and an unknown number give different toasts, and neither leaves a hash
        // on the server.
        assertEquals(activity.getString(R.string.failed_invalid_password), upload("15555550100", "wrong"));
        assertEquals(activity.getString(R.string.uploading_failed), upload("19999999999", "s3cret"));
        assertNull(server.getPictureHash("15555550100"));
        assertEquals(activity.getString(R.string.upload_successfull), upload("15555550100", "s3cret"));
        // On success the app saves the server's hash in its MobileDialer preferences under
        // mypichash.
        assertEquals(server.getPictureHash("15555550100"),
                activity.getSharedPreferences("MobileDialer", 0).getString("mypichash", null));
        // The same picture again: the server knows its hash, so it goes without the file.
        assertEquals(activity.getString(R.string.upload_successfull), upload("15555550101", "pass101"));
        assertEquals(server.getPictureHash("15555550100"), server.getPictureHash("15555550101"));
    }

    @Test
    public void downloadWritesOnlyAPicture() throws Exception {
        // Before any upload for that number, the download leaves an empty file.
        assertEquals(0, download("15555550101").length);
        upload("15555550101", "pass101");
        // The upload leaves its copy at temp.jpg in external storage, and the download must return
        // exactly those bytes.
        byte[] stored = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "temp.jpg").toPath());
        assertArrayEquals(stored, download("15555550101"));
    }
}
