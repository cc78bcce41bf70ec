/*
 * Press-and-hold voice recorder: touching the button down starts a MediaRecorder writing AAC audio
 * in an MPEG-4 container to a new timestamped .m4a file. Lifting the finger stops it, and
 * finishRecording either deletes a take shorter than one second or hands its path to the host's
 * RecordingListener. recordStartTime is shared by these steps. It holds the start stamp in
 * milliseconds while recording, then the elapsed time, and is reset to 0 afterwards. onPause
 * abandons any recording still running.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.inaani.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SoundRecorderFragment extends Fragment {
    private ImageView recordButton;
    private MediaRecorder recorder = null;
    private File outputFile = null;
    /**
     * Holds a start stamp while recording but an elapsed duration once stopRecording has run, and
     * finishRecording reads it as the latter.
     */
    long recordStartTime = 0;

    private RecordingListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RecordingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement RecordingListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, a take finished after detach is kept on disk but reported to
        // no one.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
        recordButton = rootView.findViewById(R.id.recordSound);

        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up act; other actions such as moves fall through.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                }
                // Returning true consumes ACTION_DOWN, which is what lets this listener receive
                // the matching ACTION_UP.
                return true;
            }
        });

        return rootView;
    }

    public void finishRecording(){
        // Example: a 800 ms hold deletes the file, while a 2500 ms hold sends its absolute path to
        // the listener; a value of 0, forced on failures, also lands here.
        if (recordStartTime < 1000) {
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
        }else{
            if(listener != null){
                listener.onRecordingFinished(outputFile.getAbsolutePath());
            }
        }
        // Reset so the next press starts from a clean value.
        recordStartTime = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("Mkhan", "Audio recorder dialog on Pause");
        // A non-null recorder means a take is in progress, since a failed prepare and each stop
        // path set it back to null.
        if (recorder != null) {
            Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();

            try{
                // stop() throws when no valid audio was captured, and then the partial file is
                // deleted; after a clean stop the file stays on disk and no callback is made.
                recorder.stop();
            }catch (RuntimeException re){
                if(outputFile !=null && outputFile.exists()){
                    outputFile.delete();
                }
                re.printStackTrace();
            }

            recorder.release();
            // Nulling it means a later touch-up makes stopRecording's recorder.stop() throw, which
            // lands in its catch branch.
            recorder = null;
        }

    }


    private void startRecording() {
        Log.d("Mkhan", "start recording");
        recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
        recorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the output file and
        // encoder after the format but before prepare().
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        try {
            outputFile = this.createOutputFile();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("Mkhan", "prepare() failed");
            // On failure the start icon returns and the recorder is dropped, so the touch-up that
            // follows goes through stopRecording's catch branch.
            recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();

        // Stamped only after start() succeeds; if prepare failed, the field keeps its earlier
        // value, normally 0.
        recordStartTime = System.currentTimeMillis();

    }

    private void stopRecording() {
        Log.d("Mkhan", "stop recording");
        try {
            // Turns the start stamp into elapsed time in place: started at 1,000,000 ms and
            // released at 1,001,500 ms gives 1500, which is kept.
            recordStartTime = (System.currentTimeMillis() - recordStartTime);
            recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            recorder.stop();
            recorder.release();
            recorder = null;
            // Runs only after the recorder is released, so the file is complete before it is
            // deleted or reported.
            finishRecording();

        } catch (Exception e) {
            // stop() throws when nothing was recorded, e.g. after a very short tap, or when no
            // recording started: the recorder is freed and the take dropped, as one under a second.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            // Forcing 0 makes finishRecording take its delete branch.
            recordStartTime = 0;
            finishRecording();
        }

    }

    private File createOutputFile() throws IOException {
        // Names are unique only to the second, so two takes started within the same second share a
        // file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        String fileName = "RECORDING_" + currentDateandTime + ".m4a";
        // mkdir creates only the last folder level, and its result is ignored.
        File myRecordingDirectory = new File(Environment.getExternalStorageDirectory() + "/Recordings");
        if (!myRecordingDirectory.exists())
            myRecordingDirectory.mkdir();

        // Only the path is built here; MediaRecorder creates the file when it starts writing.
        return new File(myRecordingDirectory, fileName);
    }

    public interface RecordingListener{
        /**
         * Receives the absolute path of a take of at least one second.
         */
        public void onRecordingFinished(String fileLocation);
    }
}
