package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.signalling.SipMessage;
import com.elvalio.mobiledialer.inaani.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import data.chat.local.db.ChatDatabase;
import stubs.contacts.ContactsStandIn;
import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;
import stubs.peer.ImPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class ProfilePictureTest {

    private Application app;
    private AppHost host;
    private ImPeer carol;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContactsStandIn.install(new File("stubs/java/stubs/contacts/contacts.txt"));
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "12").remove("mypichash")
                .putString("username", "15555550100").putString("password", "s3cret").commit();
        host = new AppHost();
        host.launch();
        carol = new ImPeer("15555550102", 5060, "inaani.test");
        carol.register("pass102");
        carol.subscribe("15555550100");
        host.settle(2000);
    }

    @After
    public void tearDown() throws Exception {
        carol.close();
        host.close();
    }

    static File jpeg(File file, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40 * 40; i++) {
            image.setRGB(i % 40, i / 40, rgb);
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    @Test
    public void ownPictureIsAnnouncedToWatchersAndAContactsPictureShowsInTheChat() throws Exception {
        host.act("tap tab 3");
        host.act("tap ims_my_picture");
        host.act("answer " + jpeg(new File(app.getCacheDir(), "mine.jpg"), 0x33aa33));
        host.settle(2000);
        assertEquals(app.getString(R.string.upload_successfull), ShadowToast.getTextOfLatestToast());
        String hash = app.getSharedPreferences("MobileDialer", 0).getString("mypichash", "");
        assertFalse(hash.isEmpty());
        SipMessage notify = carol.next("NOTIFY", 3000);
        while (notify != null && !notify.bodyText().contains("pichash=" + hash + "\r\n")) {
            notify = carol.next("NOTIFY", 3000);
        }
        assertNotNull(notify);

        host.act("tap Carol Chen");
        assertEquals(200, carol.sendText("15555550100", null, "See my picture"));
        host.settle(1000);
        byte[] hers = Files.readAllBytes(jpeg(new File(app.getCacheDir(), "hers.jpg"), 0x3355cc).toPath());
        assertEquals(0, carol.uploadPicture("http://127.0.0.1:9700/", "pass102", hers));
        host.settle(2000);
        assertArrayEquals(hers, Files.readAllBytes(ProfilePicManager.getProfilePicFile(app, "15555550102").toPath()));
        ImageView avatar = ((Activity) ReflectionHelpers.callInstanceMethod(host, "top")).findViewById(R.id.contact_image_he);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x33) + Math.abs(Color.blue(pixel) - 0xcc) < 24);
    }
}
