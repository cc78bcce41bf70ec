/*
 * Registers one unexported receiver on the Robolectric application for the given actions and keeps
 * every action it hears in a synchronized list. await runs the main looper until an action appears
 * and takes that one entry off the list. seen only looks, without removing. close has to be called
 * to unregister the receiver. A static helper writes text to a new temp file as UTF-8 and returns
 * its path.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test fixture: records the app's broadcasts of the given actions until close(). */
public class Broadcasts {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Duplicates are kept, so each broadcast of an action can satisfy one await.
     */
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getAction());
        }
    };

    public Broadcasts(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(name);
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Runs the main looper until the action is broadcast (at most 10 s) and takes it off the record. */
    public void await(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs any queued broadcast deliveries before each check.
            shadowOf(Looper.getMainLooper()).idle();
            // remove takes out a single entry, so a second await for the same action waits for
            // another broadcast.
            if (actions.remove(action)) return;
            Thread.sleep(20);
        }
        // The message lists the actions recorded but not yet taken, to show what arrived instead.
        fail("no " + action + " broadcast; got " + actions);
    }

    public boolean seen(String action) {
        return actions.contains(action);
    }

    public void close() {
        app.unregisterReceiver(receiver);
    }

    /** A stand-in's data file holding the text. */
    public static Path dataFile(String prefix, String text) throws IOException {
        // createTempFile picks a new name on every call, starting with the prefix and ending in
        // .txt, so calls never share a file.
        File data = File.createTempFile(prefix, ".txt");
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return data.toPath();
    }
}
