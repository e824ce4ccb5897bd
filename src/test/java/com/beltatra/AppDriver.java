package com.beltatra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README, "Start the app"): the stand-in server on 127.0.0.1:18080, the
 * manifest's LOGIN_SERVER_URL, then the app as the manifest declares it (Application, launcher
 * activity, and each activity it starts), with AppTestBase doing a device's part. It reads one
 * command a line from standard input and acts on the current screen, as a user's screen and
 * touch would (the app's own log goes to target/app.log):
 *   type ID TEXT     puts TEXT into the view with id name ID
 *   click ID|TEXT    taps the view with that id name (the app's or the framework's), or else the one showing that text
 *   hold ID|TEXT MS  holds a finger on that view for MS milliseconds, then lifts it
 *   long ID|TEXT     long-presses that view
 *   back             presses the back key
 *   menu TITLE|ID    chooses an item of the screen's options menu
 *   texts            prints the screen's visible texts ("id: text", dialogs last)
 *   shot FILE.png    saves a screenshot
 *   launch           taps the app's icon on the launcher (the app's task comes back, or it starts)
 *   wait MS          lets the app run for MS milliseconds
 *   quit             stops (as does the end of the input)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppDriver extends AppTestBase {

    public static void main(String[] args) throws Exception {
        // the app's and Robolectric's own logging, apart from the session on standard output
        System.setErr(new PrintStream(new FileOutputStream("target/app.log"), true, "UTF-8"));
        Result result = JUnitCore.runClasses(AppDriver.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Override
    protected int serverPort() {
        return 18080;
    }

    @Test
    public void drive() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // the permissions the manifest asks for, as the user grants them in the system's settings (the app asks for none)
        org.robolectric.Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        System.out.println("stand-in server at " + server.url() + "; starting the app");
        launch();
        pump(500);
        Activity shown = report(null);
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                pump(20);
                shown = report(shown);
                continue;
            }
            line = line.trim();
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (words[0].equals("quit")) {
                break;
            }
            try {
                run(words[0], arg);
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
            pump(300);
            shown = report(shown);
        }
    }

    private void run(String command, String arg) throws Exception {
        switch (command) {
            case "type": {
                String[] parts = arg.split("\\s+", 2);
                type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "click":
                click(arg);
                break;
            case "hold": {
                int at = arg.lastIndexOf(' ');
                hold(arg.substring(0, at).trim(), Long.parseLong(arg.substring(at + 1)));
                break;
            }
            case "long":
                longPress(arg);
                break;
            case "back":
                back();
                break;
            case "menu":
                menu(arg);
                break;
            case "texts":
                System.out.print(texts());
                break;
            case "shot":
                shot(arg);
                System.out.println("saved " + arg);
                break;
            case "launch":
                launch();
                break;
            case "wait":
                pump(Long.parseLong(arg));
                break;
            default:
                System.out.println("! commands: type ID TEXT, click ID|TEXT, hold ID|TEXT MS, long ID|TEXT, back, menu TITLE|ID, texts, shot FILE.png, launch, wait MS, quit");
        }
    }

    private int toasts;

    /** Prints the screen when another activity comes to the top, and the latest new toast. */
    private Activity report(Activity shown) {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Activity now = top();
        if (now != shown) {
            System.out.println("screen: " + (now == null ? "(none: the app has no screen open)" : now.getClass().getSimpleName()));
        }
        return now;
    }

    /** The options menu as the activity and its fragments build it; the item chosen by title or id. */
    private void menu(String titleOrId) {
        Activity activity = top();
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        int id = app.getResources().getIdentifier(titleOrId, "id", app.getPackageName());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (item.getItemId() == id && id != 0 || titleOrId.equals(String.valueOf(item.getTitle())))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
            titles.append(' ').append(item.getTitle());
        }
        System.out.println("! no menu item " + titleOrId + "; the menu has:" + titles);
    }

    /** The screen's windows drawn in order, each where its gravity puts it, dimming behind dialogs. */
    private void shot(String file) throws Exception {
        View base = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            Rect at = frame(window);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
