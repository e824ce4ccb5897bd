package com.dalvinor.momentslibrary.moments;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.api.MomentsCallbacks;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentWebView.MomentWebViewActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;
import com.dalvinor.momentslibrary.moments.views.AddImageView;
import com.dalvinor.momentslibrary.moments.views.MomentView;
import com.dalvinor.momentslibrary.utils.photo.PhotoAlbum;
import com.dalvinor.momentslibrary.utils.photo.PhotoPickerActivity;
import com.dalvinor.momentslibrary.utils.photo.PhotoPickerListActivity;
import com.dalvinor.momentslibrary.video.CameraView;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.server.MomentsService;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The moments screens opened as the app opens them, against the stand-in server. Each test signs
 * in a new user, so the per-user databases start empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MomentsScreensTest {
    private StandInServer server;
    private MomentsService service;
    private String bobToken;
    private String aliceToken;

    @Before
    public void signIn() throws IOException {
        server = new StandInServer(0);
        service = new MomentsService(server);
        server.start();
        MomentsSdk.getInstance().init(RuntimeEnvironment.getApplication(), true);
        String run = Long.toString(System.nanoTime());
        bobToken = service.token("bob" + run, "Bob");
        MomentsSdk.loadUserConfig("alice" + run);
        aliceToken = service.token("alice" + run, "Alice");
        JSONObject data = new JSONObject();
        data.put("access_token", aliceToken);
        data.put("base_api_url", service.baseUrl());
        JSONObject reply = new JSONObject();
        reply.put("ret", 0);
        reply.put("data", data);
        MomentsSdk.handleLoginResponse(reply.toJSONString());
    }

    @After
    public void stop() throws Exception {
        // A timeline fetch still on its way would hold back the next test's: wait for it.
        final List<Object> done = new ArrayList<>();
        MomentsManager.getInstance().fetchTimeline(null, new MomentsCallbacks.ListCallback() {
            @Override
            public void onListLoaded(List<Moment> items) {
                done.add(items);
            }

            @Override
            public void onComplete() {
                done.add(null);
            }
        });
        await(() -> !done.isEmpty());
        server.stop();
    }

    @Test
    public void listShowsPagesRefreshesFiltersAndOpensDetail() throws Exception {
        for (int i = 0; i < 12; i++) {
            post(service, bobToken, "moment " + i, i % 2 == 0 ? "[1]" : "[2]");
        }
        MomentsActivity activity = open(MomentsActivity.class, new Intent());
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        // A page is 10 rows, between the cover and the footer.
        await(() -> list.getAdapter().getCount() == 12);
        list.setSelection(11);
        await(() -> list.getAdapter().getCount() == 14);

        long newest = post(service, bobToken, "newest", "[1]");
        for (int i = 0; i < 31; i++) {
            call(service, bobToken, "/comment/put", "target_id", "" + newest, "type", "0", "unique_id", "c" + i, "content", "c" + i);
        }
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame)).onRefresh();
        await(() -> list.getAdapter().getCount() == 15);
        assertEquals("newest", ((Moment) list.getAdapter().getItem(1)).content);

        // Past 30 comments the row offers the rest in the detail screen, which pages them.
        list.setSelection(1);
        await(() -> list.getChildAt(0).findViewById(R.id.text_view_more).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.text_view_more).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        final ListView shown = (ListView) Robolectric.buildActivity(MomentDetailActivity.class, detail).setup().get().findViewById(R.id.list_view);
        assertEquals("newest", ((MomentView) shown.getChildAt(0)).getMoment().content);
        shown.setSelection(31);
        await(() -> shown.getAdapter().getCount() == 33);

        // The main screen fetches the config, with the tags, as it resumes.
        MomentsSdk.fetchMessages();
        await(() -> MomentsSdk.getTags().size() == 2);
        MomentsActivity work = open(MomentsActivity.class, new Intent().putExtra("momentsTagId", 1L));
        final ListView tagged = (ListView) work.findViewById(R.id.list_view);
        await(() -> tagged.getAdapter().getCount() == 9);
    }

    @Test
    public void detailShowsCommentsAndPraisesAndTakesAReplyAndItsDelete() throws Exception {
        long newsId = post(service, bobToken, "detail", "[]");
        call(service, bobToken, "/comment/put", "target_id", "" + newsId, "type", "0", "unique_id", "c1", "content", "hello");
        call(service, bobToken, "/news/praise", "news_id", "" + newsId, "praise", "1");
        MomentsSdk.fetchMessages();
        await(() -> {
            Moment stored = MomentsManager.getInstance().getMomentById(newsId);
            return stored != null && stored.comments != null && stored.state != null && stored.state.users.size() == 1;
        });
        String uuid = MomentsManager.getInstance().getMomentById(newsId).uniqueId;
        MomentsActivity activity = open(MomentsActivity.class, new Intent().putExtra("momentUUID", uuid));
        MomentView row = (MomentView) ((ListView) activity.findViewById(R.id.list_view)).getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.text_view_praise)).getText().toString().contains("Bob"));
        ViewGroup comments = (ViewGroup) row.findViewById(R.id.text_view_comments).findViewById(R.id.layout_comments);
        assertEquals("Bob: hello", ((TextView) comments.getChildAt(0)).getText().toString());

        comments.getChildAt(0).performClick();
        send(activity, "thanks");
        await(() -> serverComments(newsId).size() == 2);
        JSONObject reply = serverComments(newsId).getJSONObject(1);
        assertEquals("thanks", reply.getString("content"));
        assertEquals(serverComments(newsId).getJSONObject(0).getLongValue("comment_id"), reply.getLongValue("parent_comment_id"));

        // A pull to refresh brings the reply's server id, which its removal names; once they are
        // stored, the moment takes their version and the row is told.
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame)).onRefresh();
        await(() -> {
            Moment shown = ((MomentView) list.getChildAt(0)).getMoment();
            return shown.syncStatus > 0 && shown.comments.comments.get(1).commentId > 0;
        });
        // The next frame binds the row to them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        row = (MomentView) list.getChildAt(0);
        comments = (ViewGroup) row.findViewById(R.id.text_view_comments).findViewById(R.id.layout_comments);
        comments.getChildAt(1).performClick();
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        sheet.getChildAt(0).performClick();
        await(() -> serverComments(newsId).size() == 1);
    }

    /** Types text into the open comment box and sends it. */
    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.findViewById(R.id.buttonSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray serverComments(long newsId) {
        return call(service, bobToken, "/comment/get", "target_id", "" + newsId).getJSONArray("comments");
    }

    @Test
    public void addPublishesTextWithPickedPhotosALinkOrARecordedVideo() throws Exception {
        MomentAddActivity photos = open(MomentAddActivity.class, new Intent());
        pickFromAddMenu(photos, 0);
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("photoPickerList", new ArrayList<>(Collections.singletonList(file("photo.png", "png").getPath()))));
        await(() -> ((ViewGroup) photos.findViewById(R.id.grid_view)).getChildCount() == 2);
        publish(photos, "photos");

        MomentAddActivity video = open(MomentAddActivity.class, new Intent());
        pickFromAddMenu(video, 2);
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("videoPath", file("take.mp4", "frames").getPath()).putExtra("ThumbnailPath", file("take.jpg", "cover").getPath()).putExtra("videoTime", 3));
        await(() -> video.findViewById(R.id.preview_view).getVisibility() == View.VISIBLE);
        publish(video, "video");

        publish(open(MomentAddActivity.class, new Intent().putExtra("linkTitle", "title").putExtra("linkImage", "")
                .putExtra("linkLink", "http://127.0.0.1/page")), "link");

        await(() -> call(service, bobToken, "/news/timeline", "max_cursor_id", "0", "count", "10").getJSONArray("news_list").size() == 3);
        JSONArray news = call(service, bobToken, "/news/timeline", "max_cursor_id", "0", "count", "10").getJSONArray("news_list");
        for (int i = 0; i < 3; i++) {
            JSONObject moment = news.getJSONObject(i);
            int type = moment.getIntValue("attachment_type");
            assertEquals(moment.getString("content"), type == 1 ? "photos" : type == 2 ? "video" : type == 4 ? "link" : "?");
            // The photo and the video reach the server.
            String file = moment.getJSONArray("attachment").getJSONObject(0).getString("file");
            await(() -> type == 4 || ((HttpURLConnection) new URL(service.baseUrl() + "/file/download?key=" + file).openConnection()).getResponseCode() == 200);
        }

        // A recorded video taken back before publishing leaves a text moment.
        MomentAddActivity retaken = open(MomentAddActivity.class, new Intent());
        pickFromAddMenu(retaken, 2);
        shadowOf(retaken).receiveResult(shadowOf(retaken).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("videoPath", file("take.mp4", "frames").getPath()).putExtra("ThumbnailPath", file("take.jpg", "cover").getPath()).putExtra("videoTime", 3));
        await(() -> retaken.findViewById(R.id.button_delete_video).getVisibility() == View.VISIBLE);
        retaken.findViewById(R.id.button_delete_video).performClick();
        publish(retaken, "text");
        await(() -> call(service, bobToken, "/news/timeline", "max_cursor_id", "0", "count", "10").getJSONArray("news_list").size() == 4);
        JSONObject text = call(service, bobToken, "/news/timeline", "max_cursor_id", "0", "count", "10").getJSONArray("news_list").getJSONObject(3);
        assertEquals("text", text.getString("content"));
        assertEquals(0, text.getIntValue("attachment_type"));
    }

    @Test
    public void alertsListAlertsAndOpenTheirMoment() throws Exception {
        long newsId = post(service, aliceToken, "mine", "[]");
        call(service, bobToken, "/news/praise", "news_id", "" + newsId, "praise", "1");
        call(service, bobToken, "/comment/put", "target_id", "" + newsId, "type", "0", "unique_id", "c1", "content", "hello");
        // As the main screen resumes: alerts are kept once their moment is known.
        MomentsSdk.fetchMessages();
        await(() -> MomentsManager.getInstance().getMomentById(newsId) != null);
        MomentsSdk.fetchMessages();
        await(() -> MessageManager.getInstance().getDatabase().countMessagesAfter(0) == 2);
        MomentAlertsActivity alerts = open(MomentAlertsActivity.class, new Intent());
        ListView list = (ListView) alerts.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_content)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent moment = shadowOf(alerts).getNextStartedActivity();
        assertEquals(MomentsActivity.class.getName(), moment.getComponent().getClassName());
        assertEquals(MomentsManager.getInstance().getMomentById(newsId).uniqueId, moment.getStringExtra("momentUUID"));
    }

    @Test
    public void webViewOpensAMomentsLink() throws Exception {
        call(service, bobToken, "/news/put", "unique_id", "l1", "content", "read", "visible", "0", "attachment_type", "4",
                "attachment", "[{\"title\":\"page\",\"content\":\"\",\"image\":\"\",\"url\":\"http://127.0.0.1/page\"}]");
        MomentsActivity activity = open(MomentsActivity.class, new Intent());
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 3);
        await(() -> list.getChildAt(1) instanceof MomentView);
        ViewGroup attachment = (ViewGroup) list.getChildAt(1).findViewById(R.id.layout_attachment);
        attachment.getChildAt(attachment.getChildCount() - 1).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        WebView web = (WebView) Robolectric.buildActivity(MomentWebViewActivity.class, page).setup().get().findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void photoPickerListsAlbumsAndReturnsPicks() throws Exception {
        final String[][] images = {{"1", file("a.png", "a").getPath(), "b1", "Camera"}, {"2", file("b.png", "b").getPath(), "b1", "Camera"},
                {"3", file("c.png", "c").getPath(), "b2", "Screenshots"}};
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                // No thumbnails: the pickers decode the images themselves.
                for (int i = 0; !uri.getPath().contains("thumbnails") && i < images.length; i++) {
                    List<String> names = Arrays.asList("_id", "_data", "bucket_id", "bucket_display_name");
                    Object[] row = new Object[columns.length];
                    for (int c = 0; c < columns.length; c++) {
                        row[c] = names.contains(columns[c]) ? images[i][names.indexOf(columns[c])] : null;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        PhotoPickerActivity picker = open(PhotoPickerActivity.class, new Intent().putExtra("maxCount", 2));
        ListView albums = (ListView) picker.findViewById(R.id.listView_photo_buckets);
        assertEquals(3, albums.getAdapter().getCount());
        assertEquals("Camera", ((PhotoAlbum) albums.getAdapter().getItem(1)).bucketName);

        // The recent photos open at once.
        Intent recent = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Turned while an album shows, the picker keeps its album list under it.
        ActivityController<PhotoPickerActivity> turned = Robolectric.buildActivity(PhotoPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class).putExtra("maxCount", 2)).setup();
        shadowOf(turned.get()).getNextStartedActivityForResult();
        turned.recreate();
        assertNull(shadowOf(turned.get()).getNextStartedActivityForResult());
        PhotoPickerListActivity list = Robolectric.buildActivity(PhotoPickerListActivity.class, recent).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.gridView_photo_picker_list);
        await(() -> grid.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            grid.getChildAt(i).findViewById(R.id.image).performClick();
        }
        assertEquals("2/2", ((TextView) list.findViewById(R.id.textView_count)).getText().toString());
        list.findViewById(R.id.button_send).performClick();
        shadowOf(picker).receiveResult(recent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        List<?> picked = (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("photoPickerList");
        assertEquals(new HashSet<>(Arrays.asList(images[0][1], images[1][1])), new HashSet<>(picked));
    }

    /** The device's JPEG encoder, for the blank frames the test's camera gives. */
    @Implements(YuvImage.class)
    public static class BlankFrameEncoder {
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            return Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = BlankFrameEncoder.class)
    public void videoRecordsFromTheCameraAndPlaysBack() throws Exception {
        // The device: a back camera, and a decoder that knows any clip as 3 s long.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(host.getCacheDir(), "take.mp4");
        VideoRecorderActivity.start(host, video.getPath(), new File(host.getCacheDir(), "take.jpg").getPath());
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        CameraView camera = (CameraView) recorder.findViewById(R.id.camera_view);
        // A tap while the camera is still opening focuses nothing.
        assertTrue(camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        showSurface(camera);
        await(() -> recorder.findViewById(R.id.layout_mask).getVisibility() == View.GONE);

        View start = recorder.findViewById(R.id.button_start);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        byte[] frame = new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
        long end = System.currentTimeMillis() + 1800;
        while (System.currentTimeMillis() < end) {
            camera.onPreviewFrame(frame.clone(), Camera.open());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> recorder.findViewById(R.id.button_send).getVisibility() == View.VISIBLE);
        recorder.findViewById(R.id.button_send).performClick();
        Intent take = shadowOf(recorder).getResultIntent();
        assertEquals(video.getPath(), take.getStringExtra("videoPath"));
        assertTrue(take.getIntExtra("videoTime", 0) >= 1);
        assertTrue(video.length() > frame.length);

        VideoPlayerActivity.startVideo(host, video.getPath());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        showSurface((SurfaceView) player.findViewById(R.id.preview_view));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    /** The window hands the view its surface, as a device does once the view is shown. */
    private static void showSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, 480, 640);
        }
    }

    private static void pickFromAddMenu(Activity add, int item) {
        ViewGroup grid = (ViewGroup) add.findViewById(R.id.grid_view);
        ((AddImageView) grid.getChildAt(grid.getChildCount() - 1)).getButton().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
    }

    private static void publish(Activity add, String text) {
        ((EditText) add.findViewById(R.id.editText)).setText(text);
        shadowOf(add).clickMenuItem(R.id.menu_publish_moment);
        assertTrue(add.isFinishing());
    }

    private static File file(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Posts a moment as another client would; returns its news id. */
    public static long post(MomentsService service, String as, String content, String tags) {
        return call(service, as, "/news/put", "unique_id", UUID.randomUUID().toString(), "content", content,
                "visible", "0", "attachment_type", "0", "tag_list", tags).getLongValue("id");
    }

    /** A call to the moments API as another client would make it; it must succeed. */
    public static JSONObject call(MomentsService service, String as, String path, String... params) {
        try {
            StringBuilder form = new StringBuilder("access_token=" + as);
            for (int i = 0; i < params.length; i += 2) {
                form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(service.baseUrl() + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                JSONObject reply = JSON.parseObject(in.next());
                assertEquals(0, reply.getIntValue("ret"));
                return reply.getJSONObject("data");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, with its clock, until done holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}

