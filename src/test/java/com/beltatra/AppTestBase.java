package com.beltatra;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.ImServer;
import standin.server.MomentsService;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the manifest declares it (IMClientApplication, then the launcher activity) against
 * the stand-in server, with this class doing what a device does for it: it runs the main looper
 * with the clock, creates the services the app starts or binds, and starts, stacks, resumes and
 * finishes the activities the app asks for (launch modes, results, a task moved to the
 * background). The job tests, and the start command (AppDriver), act on the screens through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;
    protected ImServer im;
    /** The activities, bottom first, and what started each one. */
    protected final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The app's task was moved to the background (e.g. back on the main screen). */
    private boolean background;

    protected static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Tests start the server on a free port; the app reaches it through its debug-server login. */
    @Before
    public void startApp() throws IOException {
        startServer(serverPort());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApp() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).controller.pause().stop().destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        im.stop();
        server.stop();
    }

    /** 0 takes a free port. */
    protected int serverPort() {
        return 0;
    }

    protected void startServer(int port) throws IOException {
        server = new StandInServer(port);
        im = new ImServer(server, new MomentsService(server));
        server.start();
    }

    /** The id a user signs in with: on another port than the manifest's, through the debug server. */
    protected String loginId(String id) {
        return server.port() == 18080 ? id : id + "+" + server.url();
    }

    /**
     * The launcher's tap on the app icon, once the app's process has started its services: the
     * task in the background comes back, else the launcher activity starts.
     */
    protected void launch() {
        pump(300);
        if (background) {
            background = false;
            stack.get(stack.size() - 1).controller.restart().resume().topActivityResumed(true);
            return;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        pump(0);
    }

    /** Runs the app for ms of its clock (and as long in real time, for its own timer threads). */
    protected void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            host();
            try {
                Thread.sleep(ms == 0 ? 0 : 10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds, at most ms. */
    protected boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(50);
        }
        return true;
    }

    /** The activity on the screen; null while the app has none or its task is in the background. */
    protected Activity top() {
        return stack.isEmpty() || background ? null : stack.get(stack.size() - 1).controller.get();
    }

    protected void assertScreen(Class<? extends Activity> screen, long ms) {
        assertTrue("expected " + screen.getSimpleName() + ", on " + top(),
                waitFor(ms, () -> screen.isInstance(top())));
    }

    /** Cold start to the login screen, then signs in and waits for the main screen. */
    protected MainActivity login(String id, String password) {
        launch();
        assertScreen(LoginActivity.class, 15000);
        type("editLoginID", loginId(id));
        type("editPass", password);
        click("buttonLogin");
        assertScreen(MainActivity.class, 30000);
        return (MainActivity) top();
    }

    // ---- the screen: the top activity's window and the dialogs and popups above it ----

    /** The windows of the screen, bottom first. */
    protected List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        Activity top = top();
        if (top == null) {
            for (Screen screen : stack) {
                roots.remove(screen.controller.get().getWindow().getDecorView());
            }
            return roots;
        }
        int base = roots.indexOf(top.getWindow().getDecorView());
        return base < 0 ? roots : new ArrayList<>(roots.subList(base, roots.size()));
    }

    /** The shown view with this id name or, failing that, this text, top window first. */
    protected View find(String idOrText) {
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = id != 0 ? windows.get(i).findViewById(id) : null;
            if (v == null || !visible(v)) {
                v = findText(windows.get(i), idOrText);
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** On the screen: shown, not faded out, and not scrolled or paged out of sight (texts: not in a clear colour). */
    protected static boolean visible(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getAlpha() == 0) {
                return false;
            }
        }
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static View findText(View view, String text) {
        if (!visible(view)) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getCurrentTextColor() >>> 24 != 0
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view, once it shows (waiting up to 5 s, as a user would look for it). */
    protected View need(String idOrText) {
        waitFor(5000, () -> find(idOrText) != null);
        View view = find(idOrText);
        if (view == null) {
            throw new AssertionError("no view " + idOrText + " on " + top() + ": " + texts());
        }
        return view;
    }

    protected void type(String idOrText, String text) {
        ((TextView) need(idOrText)).setText(text);
        pump(0);
    }

    /** A tap: on the view or its nearest clickable parent, or on the list row that holds it. */
    protected void click(String idOrText) {
        View view = need(idOrText);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners() || v instanceof CompoundButton) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        pump(0);
    }

    /** The texts of the screen, top window last, as "id: text" lines. */
    protected String texts() {
        StringBuilder out = new StringBuilder();
        for (View window : windows()) {
            collect(window, out);
        }
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        if (!visible(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getCurrentTextColor() >>> 24 != 0) {
            TextView text = (TextView) view;
            String value = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null && text.getHint().length() > 0 ? "(" + text.getHint() + ")" : "";
            if (value.length() > 0) {
                String name = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
                out.append(name).append(value.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ---- the host: services and activities ----

    private void host() {
        Activity shown = top();
        if (shown != null && shadowOf(shown).isTaskMovedToBack()) {
            ReflectionHelpers.setField(shadowOf(shown), "isTaskMovedToBack", false);
            background = true;
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        List<Intent> starts = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            starts.add(intent);
        }
        for (Intent intent : starts) {
            if (intent.getComponent() != null) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult next : started) {
            startActivity(next.intent, next.requestCode >= 0 ? top() : null, next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
                close(stack.get(i));
            }
        }
    }

    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> service = services.get(component.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(component.getClassName(), service);
            service.create();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, service.get().onBind(intent));
        }
        return service;
    }

    private void startActivity(Intent intent, Activity caller, int requestCode) {
        ActivityInfo info;
        try {
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(app.getPackageManager());
            info = component == null ? null : app.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info == null) {
            System.out.println("[host] nothing on this device handles " + intent);
            return;
        }
        boolean stopped = background;
        background = false;
        boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            boolean same = screen.controller.get().getClass().getName().equals(info.name);
            if (same && (single || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == stack.size() - 1))) {
                if (stopped && stack.size() == i + 1) {
                    screen.controller.restart();
                }
                while (stack.size() > i + 1) {
                    close(stack.get(stack.size() - 1));
                }
                screen.controller.pause().newIntent(intent).resume().topActivityResumed(true);
                return;
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        stack.add(new Screen(controller, intent, caller, requestCode));
        controller.setup();
        if (below != null && stack.contains(below) && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
    }

    /** Finishes the screen: destroys it, hands its result back, and resumes the one below. */
    private void close(Screen screen) {
        boolean wasTop = top() == screen.controller.get();
        stack.remove(screen);
        Activity activity = screen.controller.get();
        screen.controller.pause().stop().destroy();
        if (screen.caller != null && stack.stream().anyMatch(s -> s.controller.get() == screen.caller)) {
            shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            Screen next = stack.get(stack.size() - 1);
            if (!next.controller.get().isFinishing()) {
                next.controller.restart().resume().topActivityResumed(true);
            }
        }
    }
}
