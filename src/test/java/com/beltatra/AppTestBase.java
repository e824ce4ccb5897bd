package com.beltatra;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.UserPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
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
@Config(shadows = AppTestBase.Speaker.class)
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;
    protected ImServer im;
    protected MomentsService moments;
    /** The activities, bottom first, and what started each one. */
    protected final List<Screen> stack = new ArrayList<>();
    /**
     * The intents the app started that no activity of its own handles, in order: for the device's
     * other apps (dialer, SMS, a viewer the test installs...) or for none.
     */
    protected final List<Intent> outside = new ArrayList<>();
    /**
     * The device's own apps (camera, file chooser...) by the action they handle: one answers an
     * intent the app starts for a result with the result's data (null: the user cancelled).
     */
    protected final Map<String, java.util.function.Function<Intent, Intent>> deviceApps = new HashMap<>();
    private final List<java.io.File> gallery = new ArrayList<>();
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

    /** The device's speaker: it takes the samples of a track at the pace a real one plays them. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;

        @Implementation
        protected int write(short[] data, int offset, int size) throws InterruptedException {
            Thread.sleep(size * 1000L / track.getSampleRate() / track.getChannelCount());
            return size;
        }
    }

    /** Tests start the server on a free port; the app reaches it through its debug-server login. */
    @Before
    public void startApp() throws IOException {
        startServer(serverPort());
        // the device plays any sound the app gives its media player (ringtones, voice), one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // its microphone hears silence, at the pace a real one records
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate() / record.getChannelCount());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return readInShortArray(null, 0, size / 2, blocking) * 2;
            }
        });
        app = RuntimeEnvironment.getApplication();
        // the update check's URL (a setting) asks this test's server, as the login does
        com.beltatra.helper.UpdateManager.updateUrl = server.url() + "/update/version.json";
        mediaProvider();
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
        im = new ImServer(server, moments = new MomentsService(server));
        server.start();
    }

    /** This build's manifest meta-data (the flags the app reads at its start). */
    protected android.os.Bundle build() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Writes a photo of one colour and puts it in the device's gallery (MediaStore's images, as the system's media provider lists them). */
    protected void addToGallery(String name, int color) throws IOException {
        java.io.File photo = new java.io.File(app.getCacheDir(), name);
        java.nio.file.Files.write(photo.toPath(), jpeg(color));
        gallery.add(photo);
    }

    /** A JPEG of one colour, 300 x 200 (room for the crop screen's frame). */
    protected static byte[] jpeg(int color) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The device's media provider: its images are the gallery's files. */
    private void mediaProvider() {
        android.content.ContentProvider media = new android.content.ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(android.net.Uri uri) {
                return "image/jpeg";
            }

            @Override
            public int delete(android.net.Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }

            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                android.database.MatrixCursor rows = new android.database.MatrixCursor(projection);
                for (int i = 0; i < gallery.size() && !uri.getPath().contains("thumbnails"); i++) {
                    if (uri.getLastPathSegment().matches("\\d+") && android.content.ContentUris.parseId(uri) != i + 1) {
                        continue;
                    }
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        String column = projection[c];
                        row[c] = column.equals("_data") ? gallery.get(i).getPath() : column.startsWith("bucket_display") ? "Camera"
                                : column.equals("bucket_id") ? "1" : column.equals("_size") ? gallery.get(i).length() : (Object) String.valueOf(i + 1);
                    }
                    rows.addRow(row);
                }
                return rows;
            }

            /** A new image (e.g. a crop's output): a file of the gallery to write. */
            @Override
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                gallery.add(new java.io.File(app.getCacheDir(), "media" + (gallery.size() + 1) + ".jpg"));
                return android.content.ContentUris.withAppendedId(uri, gallery.size());
            }

            /** A file an app hands another one (e.g. a camera's output) is scanned into the gallery. */
            @Override
            public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
                gallery.add(new java.io.File(arg));
                android.os.Bundle out = new android.os.Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.size()));
                return out;
            }

            @Override
            public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
                return android.os.ParcelFileDescriptor.open(gallery.get((int) android.content.ContentUris.parseId(uri) - 1),
                        android.os.ParcelFileDescriptor.parseMode(mode) | android.os.ParcelFileDescriptor.MODE_CREATE);
            }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = android.provider.MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, media);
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

    /** Another app of the device hands the app this intent (a share, a link to view): its screen opens. */
    protected void receive(Intent intent) {
        pump(300);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        pump(0);
    }

    /** Runs the app for ms of its clock (and as long in real time, for its own timer threads). */
    protected void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (View window : windows()) {
                animate(window);
            }
            host();
            try {
                Thread.sleep(ms == 0 ? 0 : 10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Lets ms of the app's clock pass at once, as while the device lies idle: what the app posted
     * for that time runs (and its alarms fire, where the test has ShadowAlarmManager schedule them).
     */
    protected void advanceClock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump(0);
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

    /** Waits up to ms for the condition; failing, tells the screen's texts as they are then. */
    protected void expect(long ms, BooleanSupplier condition) {
        if (!waitFor(ms, condition)) {
            throw new AssertionError("not met on " + top() + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "):\n" + texts());
        }
    }

    /** 张伟 (1001) signs in on a build without ENTERPRISE_MODE: the contacts tab is the address book of teams and friends. */
    protected void loginWithoutEnterpriseMode() {
        build().putBoolean("ENTERPRISE_MODE", false);
        login("1001", "123456");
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
        if (base < 0) {
            return roots;
        }
        List<View> shown = new ArrayList<>(roots.subList(base, roots.size()));
        // a dialog the activity showed while it was created came before its window, yet stands above it
        android.os.IBinder token = ((android.view.WindowManager.LayoutParams) roots.get(base).getLayoutParams()).token;
        for (int i = 0; i < base && token != null; i++) {
            if (((android.view.WindowManager.LayoutParams) roots.get(i).getLayoutParams()).token == token) {
                shown.add(1, roots.get(i));
            }
        }
        return shown;
    }

    /**
     * A view's animation moves on with the clock, as the device's frames draw it: one that ends
     * tells its listener and, unless it fills after, leaves the view.
     */
    private static void animate(View view) {
        android.view.animation.Animation animation = view.getAnimation();
        if (animation != null && view.getParent() instanceof View) {
            if (!animation.isInitialized()) {
                View parent = (View) view.getParent();
                animation.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
            }
            if (!animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation())
                    && !animation.getFillAfter()) {
                view.clearAnimation();
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            animate(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The shown view with this id name (the app's, else the framework's) or, failing that, this text, top window first. */
    protected View find(String idOrText) {
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idOrText, "id", "android");
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = id != 0 ? windows.get(i).findViewById(id) : null;
            if (v == null || !visible(v)) {
                v = findText(windows.get(i), idOrText, id);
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

    /** The shown view with this text, or this id where several views share it (e.g. pages of a pager). */
    private static View findText(View view, String text, int id) {
        if (!visible(view)) {
            return null;
        }
        if (id != 0 && view.getId() == id || view instanceof TextView && ((TextView) view).getCurrentTextColor() >>> 24 != 0
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, id);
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

    /** Scrolls the screen's lists down half a list at a time, as a finger would, until the view shows. */
    protected View scrollTo(String idOrText) {
        for (int i = 0; i < 20 && find(idOrText) == null; i++) {
            for (View window : windows()) {
                scrollLists(window);
            }
            pump(50);
        }
        return need(idOrText);
    }

    private static void scrollLists(View view) {
        if (view instanceof android.widget.AbsListView && visible(view)) {
            ((android.widget.AbsListView) view).scrollListBy(view.getHeight() / 2);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Where the window shows on the screen, as the window manager places it by its gravity and offsets. */
    protected static android.graphics.Rect frame(View window) {
        android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
        android.util.DisplayMetrics screen = window.getResources().getDisplayMetrics();
        android.graphics.Rect at = new android.graphics.Rect();
        android.view.Gravity.apply(params.gravity == 0 ? android.view.Gravity.TOP | android.view.Gravity.START : params.gravity, window.getWidth(),
                window.getHeight(), new android.graphics.Rect(0, 0, screen.widthPixels, screen.heightPixels), params.x, params.y, at);
        return at;
    }

    /** A window above the view's takes a touch there: it covers the place, or is touch-modal (a dialog, a focusable popup). */
    private boolean covered(View view) {
        android.graphics.Rect shown = new android.graphics.Rect(), at = frame(view.getRootView());
        view.getGlobalVisibleRect(shown);
        List<View> windows = windows();
        for (int i = windows.size() - 1; windows.get(i) != view.getRootView(); i--) {
            int flags = ((android.view.WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags;
            if ((flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && (frame(windows.get(i)).contains(at.left + shown.centerX(), at.top + shown.centerY())
                    || (flags & (android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A finger held where the view shows (the middle of its visible part) for ms, of real time and
     * of the app's clock, then lifted (ms 0: a tap, lifted before the app runs on): the touch goes
     * to whatever view takes it there, as on a device. A view under a window above it there, or
     * under a dialog or popup that takes every touch, can't be tapped, as one that isn't shown.
     */
    protected void hold(String idOrText, long ms) {
        // the screen as its last frame shows it (laid out after what changed); a covered view is waited for as one not shown
        pump(0);
        waitFor(5000, () -> find(idOrText) != null && !covered(find(idOrText)));
        View view = need(idOrText);
        if (covered(view)) {
            throw new AssertionError("view " + idOrText + " is covered on " + top() + ": " + texts());
        }
        android.graphics.Rect shown = new android.graphics.Rect();
        view.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        long down = android.os.SystemClock.uptimeMillis();
        // the windows above that watch outside touches are told
        List<View> windows = windows();
        for (int i = windows.size() - 1; windows.get(i) != view.getRootView(); i--) {
            if ((((android.view.WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags & android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                windows.get(i).dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            }
        }
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        if (ms > 0) {
            pump(ms);
            advanceClock(Math.max(0, down + ms - android.os.SystemClock.uptimeMillis()));
        }
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        // a list acts on its row once the row has shown pressed
        advanceClock(android.view.ViewConfiguration.getPressedStateDuration());
    }

    /** In the user picker that the app opened: one of the contacts, confirmed. */
    protected void pickContact(String name) {
        assertScreen(UserPickerActivity.class, 5000);
        click("联系人");
        click(name);
        click("button_confirm");
    }

    /** A tap as a finger makes it where the view shows (a disabled or unclickable view does nothing; a list row is tapped as a row). */
    protected void click(String idOrText) {
        hold(idOrText, 0);
    }

    /** A long press: a finger held where the view shows until the press counts as long. */
    protected void longPress(String idOrText) {
        hold(idOrText, 2L * android.view.ViewConfiguration.getLongPressTimeout());
    }

    /** The web page the top screen shows (a web view, the engine's side of a page), null when none. */
    protected android.webkit.WebView webView() {
        return top() == null ? null : webView(top().getWindow().getDecorView());
    }

    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The top screen's web page as the engine's side sees it (its clients, scripts, loads), null when none. */
    protected org.robolectric.shadows.ShadowWebView web() {
        return webView() == null ? null : shadowOf(webView());
    }

    /** The address the top screen's web page last loaded, null while none. */
    protected String loadedUrl() {
        return web() == null ? null : web().getLastLoadedUrl();
    }

    private int pageCalls;

    /** A call of the top screen's web page through its bridge, as the page makes it; its id. */
    protected int pageSend(String name, String data) {
        ((com.beltatra.fragment.XWalkViewFragment.JsBridge) web().getJavascriptInterface("WebViewJavascriptBridge"))
                .send("{\"name\":\"" + name + "\",\"data\":" + data + "}", ++pageCalls);
        pump(100);
        return pageCalls;
    }

    /** The script the app answers the page's call with this id with, "" when none comes. */
    protected String pageAnswer(int id) {
        String answer = "_Bridge.sendBack(" + id + ",";
        org.robolectric.shadows.ShadowWebView page = web();
        waitFor(10000, () -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().startsWith(answer));
        return page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().startsWith(answer) ? page.getLastEvaluatedJavascript() : "";
    }

    /** A Weex page's call to the app's delegate module, as the engine hands it on; its answers, as they come. */
    protected List<Object> weexSend(String instanceId, String action, String params) {
        List<Object> answers = new ArrayList<>();
        com.taobao.weex.bridge.WXModuleManager.callModuleMethod(instanceId, "delegate", "call", new com.alibaba.fastjson.JSONArray(
                java.util.Arrays.asList(action, com.alibaba.fastjson.JSON.parseObject(params), (com.taobao.weex.bridge.JSCallback) answers::add)));
        return answers;
    }

    /** A Weex page's call to the app's delegate module; its answer, once it comes (empty: none). */
    protected com.alibaba.fastjson.JSONObject weexCall(String instanceId, String action, String params) {
        List<Object> answers = weexSend(instanceId, action, params);
        waitFor(10000, () -> !answers.isEmpty());
        return answers.isEmpty() ? new com.alibaba.fastjson.JSONObject() : (com.alibaba.fastjson.JSONObject) answers.get(answers.size() - 1);
    }

    /** A field of the stand-in server's state ("teams", "friends", ...), as it holds it. */
    protected <T> T serverState(String field) {
        return ReflectionHelpers.getField(im.state, field);
    }

    /** A field of the team with this id, as the server holds it. */
    protected <T> T serverTeam(long id, String field) {
        return ReflectionHelpers.getField(this.<Map<Long, Object>>serverState("teams").get(id), field);
    }

    /** The device's location: its GPS provider's last fix. */
    protected void deviceAt(double latitude, double longitude) {
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager locations = app.getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
    }

    /** The back key, to the top window: a dialog or popup closes, else the activity handles it. */
    protected void back() {
        List<View> windows = windows();
        View window = windows.get(windows.size() - 1);
        // keys go to the top window that takes focus (not e.g. a popup that only measures the keyboard)
        for (int i = windows.size() - 1; i > 0 && (((android.view.WindowManager.LayoutParams) window.getLayoutParams()).flags
                & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0; ) {
            window = windows.get(--i);
        }
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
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
        if (info == null || !app.getPackageName().equals(info.packageName)) {
            System.out.println("[host] no activity of this app handles " + intent);
            outside.add(intent);
            if (deviceApps.containsKey(intent.getAction()) && caller != null) {
                Intent result = deviceApps.get(intent.getAction()).apply(intent);
                shadowOf(caller).receiveResult(intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            }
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

    /**
     * Finishes the screen: pauses it, hands its result back, resumes the one below, then stops and
     * destroys it, in Android's order, so the app never sees all its screens stopped in between.
     */
    private void close(Screen screen) {
        boolean wasTop = top() == screen.controller.get();
        stack.remove(screen);
        Activity activity = screen.controller.get();
        screen.controller.pause();
        if (screen.caller != null && stack.stream().anyMatch(s -> s.controller.get() == screen.caller)) {
            shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            Screen next = stack.get(stack.size() - 1);
            if (!next.controller.get().isFinishing()) {
                next.controller.restart().resume().topActivityResumed(true);
            }
        }
        screen.controller.stop().destroy();
    }
}
