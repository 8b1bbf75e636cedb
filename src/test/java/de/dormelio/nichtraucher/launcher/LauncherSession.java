/*
 * Runs the app under Robolectric as an interactive session inside one test method. It first makes
 * sure the backend at server_url is reachable: a socket probe is tried, and if nothing answers,
 * BackendServer is started on that port in this JVM. It then connects PlayBillingStandIn, starts
 * MainActivity through Host, prints READY, and reads one command a line from stdin. Each command
 * is echoed and dispatched by run to Host calls, until quit or end of input. The dump command
 * prints the visible view tree, and shot writes a PNG of the page with its windows.
 */
package de.dormelio.nichtraucher.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import de.dormelio.nichtraucher.MainActivity;
import de.dormelio.nichtraucher.R;
import de.dormelio.nichtraucher.host.BackendServer;
import de.dormelio.nichtraucher.host.PlayBillingStandIn;
import de.dormelio.nichtraucher.tools.MyFirebaseMessagingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a surefire test (its name doesn't end in Test): run by LauncherMain through exec:exec@start.
 * The app under Robolectric against the backend (the replacement, started here when nothing answers
 * on server_url's port); one command a line on stdin (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TextToastShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherSession {

    /**
     * One Host serves the whole session, so every command acts on the activities and windows
     * started earlier.
     */
    private final Host host = new Host();

    @Test
    public void session() throws Exception {
        URI server = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        // The probe socket is closed at once by try-with-resources; only whether the connection
        // succeeds matters.
        try (Socket probe = new Socket(server.getHost(), server.getPort())) {
            System.out.println("backend answers on " + server);
        } catch (IOException e) {
            BackendServer.start(server.getPort()); // nothing answers: the replacement, in this JVM
            System.out.println("backend replacement started on " + server);
        }
        PlayBillingStandIn.connect(RuntimeEnvironment.getApplication());
        host.start(MainActivity.class, null);
        // Gives startup 500 ms to settle before READY tells a driving process that commands are
        // accepted.
        host.settle(500);
        System.out.println("READY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // End of input ends the session the same way quit does.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A RuntimeException from a command is printed and the loop goes on. Other exceptions
            // leave the test, and LauncherMain prints them as a failure.
            try {
                if (!run(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            // The flush after each command lets a process reading stdout see the result at once.
            System.out.flush();
        }
        System.out.println("bye");
    }

    private boolean run(String line) throws Exception {
        // The line is split into at most two parts, so arguments keep their spaces. For example,
        // "type name Max Muster" gives arg "name Max Muster", which type then splits into the view
        // "name" and the text "Max Muster".
        String[] cmd = line.split("\\s+", 2);
        String arg = cmd.length > 1 ? cmd[1] : "";
        switch (cmd[0]) {
            case "click": host.click(arg); break;
            case "text": host.clickText(arg); break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                host.type(a[0], a.length > 1 ? a[1] : "");
                break;
            }
            case "touch": {
                String[] a = arg.split("\\s+");
                // Needs two numbers; a missing one or bad input throws a RuntimeException, which
                // is reported as an error.
                host.touch(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                break;
            }
            case "menu": host.menu(arg); break;
            case "scroll": {
                String[] a = arg.split("\\s+");
                View v = host.find(a[0]);
                int position = Integer.parseInt(a[1]);
                // For a RecyclerView the number is an adapter position: the list jumps there and
                // then scrolls by one pixel.
                if (v instanceof RecyclerView) {
                    ((RecyclerView) v).scrollToPosition(position);
                    ((RecyclerView) v).scrollBy(0, 1);
                } else {
                    // For any other view the number is a vertical scroll offset in pixels.
                    v.scrollTo(0, position);
                }
                host.pump();
                break;
            }
            case "back": host.back(); break;
            // Without an argument, wait settles for 1500 ms.
            case "wait": host.settle(arg.isEmpty() ? 1500 : Long.parseLong(arg)); break;
            case "push": {
                RemoteMessage.Builder message = new RemoteMessage.Builder("fcm@gcm.googleapis.com");
                // Arguments are whitespace-separated key=value pairs. The split stops at the first
                // "=", so a value may contain "=" but no spaces, and a pair without "=" gets an
                // empty value.
                for (String pair : arg.split("\\s+")) {
                    String[] kv = pair.split("=", 2);
                    message.addData(kv[0], kv.length > 1 ? kv[1] : "");
                }
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
                host.pump();
                break;
            }
            case "allow": host.allow(); break;
            case "pick": host.pick(new File(arg)); break;
            case "dump": dump(); break;
            case "shot": shot(new File(arg)); break;
            case "quit": return false;
            // An unknown command is reported, but run still returns true, so the session
            // continues.
            default: System.out.println("error: unknown command " + cmd[0]);
        }
        return true;
    }

    private void dump() {
        Activity top = host.top();
        // Uses the support action bar's title when the page has one, and the activity title
        // otherwise.
        CharSequence title = top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null
                ? ((AppCompatActivity) top).getSupportActionBar().getTitle() : top.getTitle();
        System.out.println("page " + top.getClass().getSimpleName() + " \"" + title + "\"");
        List<View> windows = host.windows();
        // host.windows() is walked from its end, so each window prints after the one beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (i < windows.size() - 1) {
                System.out.println("-- window over it");
            }
            dump(windows.get(i), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reported only while the latest dialog is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog open");
        }
        // The latest toast's text is reported on every dump until another toast replaces it.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    private void dump(View v, String indent) {
        // A hidden view is skipped along with its whole subtree.
        if (!v.isShown()) {
            return;
        }
        String id = host.idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // An empty EditText with a hint is shown as "hint: …" instead of empty text.
        if (v instanceof EditText && text.length() == 0 && ((EditText) v).getHint() != null) {
            text = "hint: " + ((EditText) v).getHint();
        }
        // Views with neither an id nor text print nothing, but their children are still visited at
        // the same indent, which gives a flat listing.
        if (id != null || (text != null && text.length() > 0)) {
            // Newlines are escaped so that each view stays on one output line.
            System.out.println(indent + (id != null ? id : "-") + " " + v.getClass().getSimpleName()
                    + (text != null ? " \"" + text.toString().replace("\n", "\\n") + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    /** The page with its dialogs and popups drawn over it, each where the window manager put it. */
    private void shot(File file) throws Exception {
        View page = host.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white background fills any area the page leaves transparent.
        canvas.drawColor(Color.WHITE);
        List<View> windows = host.windows();
        // Windows are drawn from the bottom up, so windows over the page overwrite it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            // A window other than the page that reports origin 0,0 is centered on the page. Before
            // it is drawn, a translucent black layer darkens everything beneath it.
            if (root != page && at[0] == 0 && at[1] == 0) {
                at[0] = (page.getWidth() - root.getWidth()) / 2;
                at[1] = (page.getHeight() - root.getHeight()) / 2;
                canvas.drawColor(0x66000000);
            }
            // save and restore keep each window's translation from adding onto the next one.
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
