package de.dormelio.nichtraucher.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Robolectric leaves out, for the launcher and the tests: it starts each
 * activity and service of the app that the app starts (Robolectric only records them), keeps the
 * activities as a stack whose top is the visible page, returns to the one below when the top one
 * finishes, and finds and taps views in the top window (activity, dialog or popup). While it runs
 * the main looper, the looper's clock goes on with real time, so delayed work runs as on a phone.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** real time of the last pump; each pump moves the main looper's clock on by the time since */
    private long lastPump = System.nanoTime();
    /** the permission request that allow() answered last */
    private ShadowActivity.PermissionsRequest answered;

    /** The phone's storage (app files under external storage) and a camera app, as on a device. */
    public Host() {
        // Climbs from the app's files directory to the directory named "Android"; its parent
        // becomes the storage root. With no such ancestor the loop ends in a NullPointerException.
        File storage = app.getExternalFilesDir(null);
        while (!storage.getName().equals("Android")) {
            storage = storage.getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.getParentFile().toPath());
        // Lets ACTION_IMAGE_CAPTURE resolve, so the app finds a camera to ask.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Starts an activity of the app as the page on top. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Order as on a device: the old top is paused before the new page is set up, and stopped
        // after the new page is resumed.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        if (stack.size() > 1) {
            stack.get(stack.size() - 2).stop();
        }
        // Starts whatever the new page asked for while it was created.
        pump();
        return controller.get();
    }

    public Activity top() {
        // null while no page is on the stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Draws a frame, runs the main looper, then starts what the app asked for and closes finished
     * pages, until nothing changes.
     */
    public void pump() {
        // Drawing first moves scrolls and slides on before queued work runs.
        drawFrame();
        // At most 50 rounds, so pages that keep starting one another cannot loop forever.
        for (int round = 0; round < 50; round++) {
            // Only whole milliseconds are taken from lastPump, and the rest carries into the next
            // pump. 2.7 ms gives 2 ms of idling and keeps 0.7 ms.
            long elapsedMs = (System.nanoTime() - lastPump) / 1000000; // the looper's clock counts whole ms
            lastPump += elapsedMs * 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
            boolean changed = false;
            Intent next;
            // Intents for other packages or unknown classes are taken off the queue and dropped.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (ownClass(next) != null) {
                    start(ownClass(next).asSubclass(Activity.class), next);
                    changed = true;
                }
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<?> cls = ownClass(next);
                if (cls != null && Service.class.isAssignableFrom(cls)) {
                    // Each started service gets a new instance with flags 0 and startId 1.
                    Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1);
                    changed = true;
                }
            }
            // Walks from the top down, so removing an entry never shifts one still to be visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    // An activity already destroyed is only removed; its lifecycle is not run a
                    // second time.
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                    // Only when the top page went does the page below come back to the front.
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).start().resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Draws the windows as the screen would, which moves scrolls and slides on (computeScroll). */
    private void drawFrame() {
        // windows() needs a top page.
        if (top() == null) {
            return;
        }
        for (View root : windows()) {
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                continue; // not laid out yet
            }
            Picture frame = new Picture();
            // Recording into a Picture runs the draw pass without a bitmap.
            root.draw(frame.beginRecording(root.getWidth(), root.getHeight()));
            frame.endRecording();
        }
    }

    private Class<?> ownClass(Intent intent) {
        // null for implicit intents, for other packages and for classes that cannot be loaded.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Lets background work, network and the main looper run until the condition holds (real time). */
    public boolean waitFor(BooleanSupplier done, long timeoutMs) {
        // The deadline is real time, not looper time. The condition is always checked at least
        // once, even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Pumps for ms of real time; the condition never holds, so it always runs to the timeout.
     */
    public void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /** The windows on screen, top first: dialogs and popups over the page (and the page below an overlay page). */
    public List<View> windows() {
        // A translucent top page leaves the page below it visible, so that one is not counted as
        // covered. In a stack of three under a translucent top, only the first is covered.
        List<View> covered = new ArrayList<>();
        TypedArray overlay = top().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        for (int i = 0; i < stack.size() - (overlay.getBoolean(0, false) ? 2 : 1); i++) {
            covered.add(stack.get(i).get().getWindow().getDecorView());
        }
        overlay.recycle();
        List<View> roots = new ArrayList<>();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // Walked from the last name, so the newest window comes first and windows().get(0) is the
        // one on top.
        for (int i = names.length - 1; i >= 0; i--) {
            View root = WindowManagerGlobal.getInstance().getRootView(names[i]);
            if (root != null && root.isShown() && !covered.contains(root)) {
                roots.add(root);
            }
        }
        // Falls back to the page's own decor view when no window is registered.
        if (roots.isEmpty() && top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    public View find(String idName) {
        // getIdentifier gives 0 for an unknown name. The search by entry name also catches ids
        // outside the app package, such as the framework's.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : windows()) {
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null) {
                return v;
            }
            v = findByEntryName(root, idName);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view with id " + idName);
    }

    private View findByEntryName(View v, String idName) {
        if (v.getId() != View.NO_ID && idName.equals(idName(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByEntryName(((ViewGroup) v).getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public View findText(String text) {
        for (View root : windows()) {
            View v = findText(root, text);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view with text " + text);
    }

    /** Taps the view with this text, or else the drawer item with this title. */
    public void clickText(String text) {
        // The drawer item is run by title only while the drawer is closed; when it is open, the
        // visible item view is tapped instead.
        NavigationView nav = findNavigation(top().getWindow().getDecorView());
        for (int i = 0; nav != null && i < nav.getMenu().size(); i++) {
            if (text.contentEquals(nav.getMenu().getItem(i).getTitle()) && !nav.isShown()) {
                nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
                pump();
                return;
            }
        }
        tap(findText(text));
    }

    /**
     * Hidden views and everything below them are skipped. contentEquals also matches styled
     * (Spanned) text.
     */
    private View findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String idName) {
        tap(find(idName));
    }

    /** Taps the view, or the nearest clickable view around it (list rows, drawer items). */
    public void tap(View v) {
        // When no ancestor is clickable, v itself gets the click.
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.isClickable() ? target : v).performClick();
        pump();
    }

    /**
     * setText sends no key events; text watchers still run.
     */
    public void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        pump();
    }

    /**
     * One tap: down and up at the same point 50 ms apart, in the coordinates of the top window.
     */
    public void touch(float x, float y) {
        View root = windows().get(0);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /** A drawer item of the page's NavigationView, else an options-menu item of the page. */
    public void menu(String idName) {
        // Throws when neither the drawer nor the options menu has the item.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        NavigationView nav = findNavigation(top().getWindow().getDecorView());
        if (nav != null && nav.getMenu().findItem(id) != null) {
            nav.getMenu().performIdentifierAction(id, 0);
        } else if (!shadowOf(top()).clickMenuItem(id)) {
            throw new IllegalArgumentException("no menu item " + idName);
        }
        pump();
    }

    private NavigationView findNavigation(View v) {
        if (v instanceof NavigationView) {
            return (NavigationView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationView found = findNavigation(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back closes the dialog or popup on top first, as the platform does; with none it goes to the page. */
    public void back() {
        // A dialog or popup on top gets the key events. The page itself gets onBackPressed.
        View window = windows().get(0);
        if (window != top().getWindow().getDecorView()) {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            top().onBackPressed();
        }
        pump();
    }

    /** Grants what the page asks for, as a person tapping "allow" once the question shows. */
    public void allow() {
        // Waits up to 5 s for a request other than the last one answered, compared by identity, so
        // one request is never answered twice.
        if (!waitFor(() -> shadowOf(top()).getLastRequestedPermission() != answered, 5000)) {
            throw new IllegalStateException("no permission was asked for");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        answered = request;
        // Granting in the app as well makes later permission checks report granted, not only this
        // callback.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /**
     * Answers the page's pending request for a picture with this file, as the gallery or camera
     * would; a camera writes it where the request says (EXTRA_OUTPUT).
     */
    public void pick(File file) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult(); // newest first
        if (request == null) {
            throw new IllegalStateException("the page asked for no picture");
        }
        // A camera request carries EXTRA_OUTPUT and gets the file's bytes there. Every request
        // also gets the file's uri as result data.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        pump();
    }

    /**
     * Generated ids, ids from other packages, and ids with no entry give null.
     */
    public String idName(View v) {
        try {
            int pkg = v.getId() >>> 24; // 0x7f: the app and its libraries, 0x01: the framework
            return pkg != 0x7f && pkg != 0x01 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }
}
