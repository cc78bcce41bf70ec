/*
 * Stand-in host, not part of the app: the phone's microphone. Under Robolectric a MediaRecorder writes nothing; this
 * one, when a recording stops, writes to its output file what the microphone heard: the sound file the host's user
 * gave (AppHost's `hold` command), or nothing when none was given.
 */
package stubs.host;

import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {

    /** The sound the microphone hears now, or null. */
    static volatile File heard;

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        File sound = heard;
        if (sound != null && getOutputPath() != null) {
            try {
                // Copied unchanged, ignoring the recorder's output format and encoder settings.
                Files.copy(sound.toPath(), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("microphone: " + sound, e);
            }
        }
    }
}
