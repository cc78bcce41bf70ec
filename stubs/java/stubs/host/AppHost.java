/*
 * Stand-in host, not part of the app: the part Android plays on a phone. It runs the app under Robolectric the way the
 * system would: it starts the stand-in servers on 127.0.0.1, launches the manifest's launcher activity, creates each
 * activity and service the app starts or binds (handing results back and finishing them), keeps the main looper
 * running in real time, prints each screen as it changes (visible texts with their view ids, dialogs and toasts), and
 * reads lines from standard input that act for the user's finger and keys:
 *   tap <view id | visible text | tab N>   long <view id | visible text>   type <view id> <text>
 *   back   wait <seconds>   screen
 *   answer [file]   (the other app asked last, e.g. the camera or gallery, hands back that file; none: cancelled;
 *                    a video the camera records goes to DCIM/Camera and the media store, which hands back its Uri)
 *   hold <view id> <seconds> [sound file]   (finger down on the view, that long, up; the microphone hears the file)
 * It ends at the end of input.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.IBinder;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class, HostCamera.class, HostMicrophone.class})
public class AppHost {

    private static final String EOF = "\u0000eof";

    /** One running activity: its controller, who started it and with which request code. */
    private static final class Running {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Running> stack = new ArrayList<>();
    private static AppHost running;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> createdServices = new HashSet<>();
    private final Set<ServiceConnection> connected = new HashSet<>();
    /** The activities of the tabs, by tab index, with the one shown now. */
    private final Map<Integer, ActivityController<? extends Activity>> tabs = new HashMap<>();
    private ActivityController<? extends Activity> shownTab;
    private Application app;
    private ShadowApplication shadowApp;
    private Activity lastTouched;
    private final Set<SurfaceHolder> surfaces = new HashSet<>();
    private long nextFrame;
    private int frames;
    private String lastScreen = "";
    /** The intents the app started that the system would hand to other apps (e.g. a phone call). */
    public final List<Intent> outside = new ArrayList<>();
    /** Who asked the last outside activity for a result, and with which request code. */
    private Activity outsideCaller;
    private int outsideRequest;
    private int toastsSeen;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println("host failure: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the app on the lines of standard input until it ends. */
    @Test
    public void run() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                System.out.println("host: input: " + e);
            }
            input.add(EOF);
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        launch();
        while (true) {
            String line = input.poll(100, TimeUnit.MILLISECONDS);
            if (line == null) {
                pump(100);
                continue;
            }
            if (EOF.equals(line)) {
                break;
            }
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                act(line);
            }
        }
        settle(500);
        close();
    }

    /** Starts the stand-ins and the phone's devices, then launches the manifest's launcher activity. */
    public void launch() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // The phone's two cameras, back (0) and front (1).
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The phone's SIM: ready, in the US, with its line number; the phone's IMEI.
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimCountryIso("us");
        sim.setLine1Number("+15555550150");
        sim.setImei("490154203237518");
        // The phone's shared folders (Pictures, ...) lie in its external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The phone's camera app, for the pictures the app asks it to take.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        HostMediaStore.install();
        shadowApp = shadowOf(app);
        running = this;
        prepareServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        start(launch, null, -1);
        settle(1500);
    }

    /** Ends the activities and services that still run, then the stand-ins. */
    public void close() throws Exception {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).controller.pause().stop().destroy();
        }
        for (String name : createdServices) {
            services.get(name).destroy();
        }
        // The app's own shutdown (unregistering, closing its socket) ends before the next process starts, as a
        // phone ends a process before it starts the app again.
        SIPProvider last = SIPProvider.current();
        for (long end = System.currentTimeMillis() + 5000; last != null && last.isActive()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        StandIns.stop();
    }

    /** Does one user action (a line of the host's input), then lets the app answer for a moment. */
    public void act(String line) throws Exception {
        System.out.println("> " + line);
        try {
            perform(line);
        } catch (RuntimeException e) {
            System.out.println("host: " + line + ": " + e);
        }
        settle(400);
    }

    /** What the screen shows now: the top activity (and its tab), the dialog over it. */
    public String screen() {
        return render();
    }

    private void perform(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        String verb = parts[0];
        String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
        switch (verb) {
            case "tap":
            case "long":
                if (arg.startsWith("tab ")) {
                    TabHost tabHost = stack.get(stack.size() - 1).controller.get().findViewById(android.R.id.tabhost);
                    View indicator = tabHost.getTabWidget().getChildTabViewAt(Integer.parseInt(arg.substring(4).trim()));
                    lastTouched = top();
                    View.OnTouchListener finger = shadowOf(indicator).getOnTouchListener();
                    if (finger != null) {
                        // The finger's touch reaches the tab's own touch listener before the tab switches.
                        finger.onTouch(indicator, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                        finger.onTouch(indicator, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                    }
                    indicator.performClick();
                    break;
                }
                View view = find(arg);
                if (view == null) {
                    System.out.println("host: no view '" + arg + "' on screen");
                    break;
                }
                touch(view, verb.equals("long"));
                break;
            case "type": {
                View field = find(parts.length > 1 ? parts[1] : "");
                if (!(field instanceof EditText)) {
                    System.out.println("host: no text field '" + (parts.length > 1 ? parts[1] : "") + "'");
                    break;
                }
                lastTouched = activityOf(field);
                ((EditText) field).setText(parts.length > 2 ? parts[2] : "");
                break;
            }
            case "back": {
                Dialog dialog = topDialog();
                if (topPopup() != null) {
                    topPopup().dismiss();
                } else if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    // The key goes to the activity as the system sends it: onKeyDown may take it, else onBackPressed.
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                break;
            case "screen":
                lastScreen = "";
                break;
            case "answer": {
                // As the other app does: a camera writes the file where it was asked to (EXTRA_OUTPUT), a picker gives its Uri.
                Intent asked = outside.get(outside.size() - 1);
                Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (!arg.isEmpty() && output != null) {
                    // The file the app's FileProvider Uri names (Robolectric can't open streams on it under Java 17).
                    Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                    strategy.setAccessible(true);
                    Object paths = strategy.invoke(null, app, output.getAuthority());
                    Method file = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
                    file.setAccessible(true);
                    Files.copy(new File(arg).toPath(), ((File) file.invoke(paths, output)).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Uri given = arg.isEmpty() ? null : Uri.fromFile(new File(arg));
                if (given != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(asked.getAction())) {
                    // The camera keeps the video it recorded in DCIM/Camera and adds it to the media store.
                    File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + new File(arg).getName());
                    video.getParentFile().mkdirs();
                    Files.copy(new File(arg).toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, video.getPath());
                    given = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }
                shadowOf(outsideCaller).callOnActivityResult(outsideRequest, arg.isEmpty() ? Activity.RESULT_CANCELED
                        : Activity.RESULT_OK, arg.isEmpty() || output != null ? null : new Intent().setData(given));
                break;
            }
            case "hold": {
                // The finger stays on the view that long while the microphone hears the sound file (if any).
                String[] held = arg.split("\\s+", 3);
                View pressed = find(held[0]);
                if (pressed == null || held.length < 2) {
                    System.out.println("host: no view '" + held[0] + "' on screen");
                    break;
                }
                lastTouched = activityOf(pressed);
                HostMicrophone.heard = held.length > 2 ? new File(held[2]) : null;
                long down = android.os.SystemClock.uptimeMillis();
                pressed.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                settle((long) (Double.parseDouble(held[1]) * 1000));
                pressed.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                HostMicrophone.heard = null;
                break;
            }
            default:
                System.out.println("host: unknown command " + verb);
        }
    }

    private void touch(View view, boolean longPress) {
        lastTouched = activityOf(view);
        if (!longPress && view.isClickable() && !(view instanceof AdapterView) && parentOf(view) != null
                && !(parentOf(view) instanceof AdapterView)) {
            // A control inside a list row (a check box) takes the tap itself.
            view.performClick();
            return;
        }
        View child = view;
        for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
            if (parent instanceof AdapterView && !longPress) {
                AdapterView<?> list = (AdapterView<?>) parent;
                View own = view;
                while (own != child && !own.isClickable()) {
                    own = parentOf(own);
                }
                if (own.isClickable()) {
                    // A clickable view in the row takes the touch before the list does.
                    own.performClick();
                    return;
                }
                View control = list.getOnItemClickListener() == null ? clickableIn(child) : null;
                if (control != null) {
                    // A list whose rows act only through a control in them (e.g. the More page's icons).
                    control.performClick();
                    return;
                }
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        View target = view;
        while (target != null && !(longPress ? target.isLongClickable() : target.isClickable())) {
            target = parentOf(target);
        }
        if (target == null) {
            target = view;
        }
        if (longPress) {
            target.performLongClick();
        } else if (!target.performClick() && view.getContext() instanceof Activity) {
            // No view takes the finger: the touch reaches the activity, as on the phone's screen.
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            ((Activity) view.getContext()).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            ((Activity) view.getContext()).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static View clickableIn(View view) {
        if (view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View parentOf(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    private Activity activityOf(View view) {
        return view.getContext() instanceof Activity ? (Activity) view.getContext() : top();
    }

    /** Looks a view up by id name, then by visible text, in the top dialog first, then the top activity. */
    private View find(String key) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (topPopup() != null) {
            roots.add(0, topPopup().getContentView());
        }
        roots.add(top().getWindow().getDecorView());
        roots.add(stack.get(stack.size() - 1).controller.get().getWindow().getDecorView());
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(key, "id", "android");
        }
        for (View root : roots) {
            View byId = id == 0 ? null : findShown(root, id);
            if (byId != null) {
                return byId;
            }
            View byText = findText(root, key);
            if (byText != null) {
                return byText;
            }
        }
        return null;
    }

    private static View findShown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity the user sees: the top one, or the shown tab's activity when the top one is the tab host. */
    private Activity top() {
        Activity activity = stack.get(stack.size() - 1).controller.get();
        return activity instanceof TabActivity && shownTab != null ? shownTab.get() : activity;
    }

    /** A popup window (e.g. a message's long-press menu) that is showing, or null. */
    private static PopupWindow topPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Starts an activity the way the system would: the one below is paused and stopped. */
    private void start(Intent intent, Activity caller, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())
                && app.getPackageManager().resolveActivity(intent, 0) == null) {
            System.out.println("host: outside the app: " + intent);
            outside.add(intent);
            outsideCaller = caller;
            outsideRequest = requestCode;
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        if (deliverToRunning(type, intent)) {
            return;
        }
        if (!stack.isEmpty()) {
            if (stack.get(stack.size() - 1).controller.get() instanceof TabActivity && shownTab != null) {
                shownTab.pause().stop();
            }
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Running(controller, caller, intent, requestCode));
        controller.setup();
    }

    /**
     * An activity that runs already and is single-top (by the manifest or the intent's flags) or asked for with
     * FLAG_ACTIVITY_CLEAR_TOP gets the intent through onNewIntent, the ones above it finished, as the system does.
     */
    private boolean deliverToRunning(Class<? extends Activity> type, Intent intent) throws Exception {
        int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        boolean singleTop = launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().getClass() != type) {
                continue;
            }
            if (i != stack.size() - 1 && !clearTop || !singleTop && !clearTop) {
                return false;
            }
            boolean wasTop = i == stack.size() - 1;
            for (boolean shown = true; stack.size() - 1 > i; shown = false) {
                Running above = stack.remove(stack.size() - 1);
                above.controller.get().finish();
                (shown ? above.controller.pause().stop() : above.controller).destroy();
            }
            ActivityController<? extends Activity> target = stack.get(i).controller;
            if (!wasTop) {
                target.restart().start();
            }
            target.newIntent(intent);
            if (!wasTop) {
                target.resume();
                if (target.get() instanceof TabActivity && shownTab != null) {
                    shownTab.restart().start().resume();
                }
            }
            return true;
        }
        return false;
    }

    /** Who asked for a result: the activity touched, or when that one has finished (a dialog-like screen that handed on), the one under it. */
    private Activity caller() {
        // Activity.startActivityForResult marks the activity that asked (mStartedActivity); one that waits for
        // another's result already is not the one asking now.
        List<Activity> running = new ArrayList<>();
        if (lastTouched != null) {
            running.add(lastTouched);
        }
        for (ActivityController<? extends Activity> tab : tabs.values()) {
            running.add(tab.get());
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            running.add(stack.get(i).controller.get());
        }
        for (Running waiting : stack) {
            running.removeIf(activity -> activity == waiting.caller);
        }
        for (Activity activity : running) {
            if (!activity.isFinishing() && (boolean) ReflectionHelpers.getField(activity, "mStartedActivity")) {
                return activity;
            }
        }
        if (lastTouched != null && !lastTouched.isFinishing()) {
            return lastTouched;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity instanceof TabActivity && shownTab != null ? shownTab.get() : activity;
            }
        }
        return top();
    }

    /** Lets the app run for that long, in real time. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            pump(50);
        } while (System.currentTimeMillis() < end);
    }

    /** One turn of the system: runs due main-looper work, starts what was asked for, ends what finished. */
    private void pump(long millis) throws Exception {
        Thread.sleep(Math.min(millis, 20));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(millis));
        while (shadowApp.getNextStartedService() != null) {
            // Started through HostContextImpl, in the order of the calls.
        }
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            if (connected.add(connection)) {
                System.out.println("host: bound " + connection.getClass().getSimpleName());
            }
        }
        // The shadow hands the latest start first: they are started in the order the app asked.
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(stack.get(0).controller.get()).getNextStartedActivityForResult()) != null) {
            asked.add(0, started);
        }
        for (ShadowActivity.IntentForResult next : asked) {
            start(next.intent, caller(), next.requestCode);
        }
        if (shownTab != null && shownTab.get().isFinishing()) {
            // A tab's activity that finishes finishes its host, as Activity.finishFromChild does.
            stack.get(stack.size() - 1).controller.get().finish();
        }
        while (!stack.isEmpty() && stack.get(stack.size() - 1).controller.get().isFinishing()) {
            Running done = stack.remove(stack.size() - 1);
            if (done.controller.get() instanceof TabActivity) {
                for (ActivityController<? extends Activity> tab : tabs.values()) {
                    (tab == shownTab ? tab.pause().stop() : tab.stop()).destroy();
                }
                tabs.clear();
                shownTab = null;
            }
            Activity finished = done.controller.get();
            ShadowActivity shadow = shadowOf(finished);
            done.controller.pause().stop().destroy();
            lastTouched = null;
            if (stack.isEmpty()) {
                System.out.println("host: the app has no activity left");
                return;
            }
            stack.get(stack.size() - 1).controller.restart().start().resume();
            if (stack.get(stack.size() - 1).controller.get() instanceof TabActivity && shownTab != null) {
                shownTab.restart().start().resume();
            }
            if (done.requestCode >= 0 && done.caller != null) {
                shadowOf(done.caller).callOnActivityResult(done.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        showTab();
        showSurfaces();
        if (HostCamera.opened != null && System.currentTimeMillis() >= nextFrame) {
            nextFrame = System.currentTimeMillis() + 66;
            cameraFrame();
        }
        print();
    }

    /** The screen's surfaces come up as the system's compositor would give them: created, then sized. */
    private void showSurfaces() {
        if (stack.isEmpty()) {
            return;
        }
        List<SurfaceView> found = new ArrayList<>();
        collectSurfaces(top().getWindow().getDecorView(), found);
        for (SurfaceView view : found) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            if (surfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(view.getWidth(), 320),
                            Math.max(view.getHeight(), 240));
                }
            }
        }
    }

    private static void collectSurfaces(View view, List<SurfaceView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSurfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** While the app previews, the camera hands it a frame (a moving grey ramp) in the preview format and size. */
    private void cameraFrame() {
        Camera camera = HostCamera.opened;
        ShadowCamera shadow = Shadow.extract(camera);
        if (shadow.isReleased()) {
            HostCamera.opened = null;
            return;
        }
        if (!shadow.isPreviewing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            frame[i] = (byte) ((i % size.width + frames) & 0xff);
        }
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        frames++;
        shadow.invokePreviewCallback(frame);
    }

    /** Runs the current tab's activity inside the tab host on top, as the system's LocalActivityManager would. */
    private void showTab() {
        if (stack.isEmpty() || !(stack.get(stack.size() - 1).controller.get() instanceof TabActivity)) {
            return;
        }
        TabActivity host = (TabActivity) stack.get(stack.size() - 1).controller.get();
        TabHost tabHost = host.findViewById(android.R.id.tabhost);
        if (tabHost == null || !(Shadow.extract(tabHost) instanceof HostTabHost)) {
            return;
        }
        HostTabHost shadowTabs = Shadow.extract(tabHost);
        Intent intent = shadowTabs.currentIntent();
        if (intent == null) {
            return;
        }
        ActivityController<? extends Activity> tab = tabs.get(tabHost.getCurrentTab());
        if (tab != null && tab == shownTab) {
            return;
        }
        if (shownTab != null) {
            shownTab.pause();
        }
        if (tab == null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                tab = Robolectric.buildActivity(type, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(tab.get()).setParent(host);
            tabs.put(tabHost.getCurrentTab(), tab);
            shownTab = tab;
            ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(tab.get());
            tab.setup();
        } else {
            shownTab = tab;
            ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(tab.get());
            tab.resume();
        }
    }

    /**
     * Builds each service of the manifest and hands its binder to bindService(), as the system would once the
     * service is up; the service itself is created when it is first started.
     */
    private void prepareServices() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo service : info.services) {
            ComponentName component = new ComponentName(app.getPackageName(), service.name);
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, new Intent().setComponent(component));
            services.put(service.name, controller);
            IBinder binder = controller.get().onBind(new Intent().setComponent(component));
            if (binder != null) {
                shadowApp.setComponentNameAndServiceForBindService(component, binder);
            }
        }
    }

    /** Creates the service on its first start, then hands it the start command. */
    static void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = component == null ? null : running.services.get(component.getClassName());
        if (controller == null) {
            System.out.println("host: service outside the app: " + intent);
            return;
        }
        if (running.createdServices.add(component.getClassName())) {
            controller.create();
        }
        controller.withIntent(intent).startCommand(0, running.createdServices.size());
    }

    /** Prints the screen when it has changed, and each new toast. */
    private void print() {
        String screen = render();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.print(screen);
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts != toastsSeen) {
            toastsSeen = toasts;
            Toast toast = ShadowToast.getLatestToast();
            System.out.println("== toast: " + (toast == null ? "" : ShadowToast.getTextOfLatestToast()));
        }
    }

    private String render() {
        if (stack.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Activity activity = stack.get(stack.size() - 1).controller.get();
        out.append("== ").append(activity.getClass().getSimpleName()).append('\n');
        render(activity.getWindow().getDecorView(), out);
        if (top() != activity) {
            out.append("== tab ").append(top().getClass().getSimpleName()).append('\n');
            render(top().getWindow().getDecorView(), out);
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.append("== dialog\n");
            render(dialog.getWindow().getDecorView(), out);
        }
        if (topPopup() != null) {
            out.append("== popup\n");
            render(topPopup().getContentView(), out);
        }
        return out.toString();
    }

    private void render(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = app.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = String.valueOf(text.getText()).trim();
            if (view instanceof EditText) {
                out.append("  [").append(id).append("] edit: ").append(shown)
                        .append(shown.isEmpty() && text.getHint() != null ? "(" + text.getHint() + ")" : "").append('\n');
            } else if (!shown.isEmpty()) {
                out.append("  [").append(id).append("] ").append(shown.replace('\n', ' ')).append('\n');
            }
        } else if (!id.isEmpty() && view.isClickable()) {
            out.append("  [").append(id).append("] <").append(view.getClass().getSimpleName()).append(">")
                    .append(view.getContentDescription() == null ? "" : " " + view.getContentDescription()).append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                render(group.getChildAt(i), out);
            }
        }
    }
}
