package com.dalvinor.momentslibrary.moments;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.api.MomentsCallbacks;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.api.PraiseManager;
import com.dalvinor.momentslibrary.moments.api.UserInfoResponseHandler;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.utils.FileUtils;
import com.dalvinor.momentslibrary.utils.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.server.MomentsService;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The moments jobs, through MomentsSdk and the managers as the app calls them, against the
 * stand-in server. Each test signs in a new user, so the per-user databases start empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MomentsJobsTest {
    private StandInServer server;
    private MomentsService service;
    private String me;
    private String token;
    private String bob;
    private String bobToken;
    private final MomentsManager manager = MomentsManager.getInstance();

    @Before
    public void signIn() throws IOException {
        server = new StandInServer(0);
        service = new MomentsService(server);
        server.start();
        MomentsSdk.getInstance().init(RuntimeEnvironment.getApplication(), true);
        String run = Long.toString(System.nanoTime());
        me = "alice" + run;
        bob = "bob" + run;
        bobToken = service.token(bob, "Bob");
        MomentsSdk.loadUserConfig(me);
        token = service.token(me, "Alice");
        MomentsSdk.handleLoginResponse(login(token));
    }

    @After
    public void stop() {
        MomentsSdk.setApiCallback(null);
        server.stop();
    }

    @Test
    public void loadsTimelineByCursorAndUser() throws Exception {
        MomentsScreensTest.post(service, bobToken, "work", "[1]");
        MomentsScreensTest.post(service, bobToken, "life", "[2]");
        List<List<Moment>> first = new ArrayList<>();
        manager.fetchTimeline(null, listInto(first));
        await(() -> !first.isEmpty());
        assertEquals(2, first.get(0).size());
        MomentsScreensTest.post(service, bobToken, "more work", "[1]");
        MomentsScreensTest.post(service, token, "mine", "[]");
        // Only what is newer than the stored cursor comes back, and only to the new caller.
        assertEquals(2, fetch(null).size());
        assertEquals(1, first.size());

        List<Moment> bobs = fetch(bob);
        assertEquals(3, bobs.size());
        for (Moment m : bobs) {
            assertEquals(bob, m.author.openId);
        }
    }

    @Test
    public void retriesPublishWhenTheNetworkIsBack() throws Exception {
        MomentsApi.getInstance().baseUrl = deadUrl();
        Moment moment = newMoment("video");
        File recorded = file("video");
        File cover = file("cover");
        VideoAttachment video = new VideoAttachment(moment.uniqueId, Md5Util.md5File(recorded.getPath()),
                Md5Util.md5File(cover.getPath()), 5, 1);
        FileUtils.copyFile(recorded, video.getLocalFile());
        FileUtils.copyFile(cover, video.getLocalImage());
        moment.getAttachments().add(video);
        moment.attachmentType = Attachment.AttachmentType.VIDEO;
        manager.sendMoment(moment);
        await(() -> moment.mediaItems != null);
        assertEquals(0, syncState(moment));

        MomentsApi.getInstance().baseUrl = service.baseUrl();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> syncState(moment) == 1);
        assertEquals("video", download(video.file));
        assertEquals("cover", download(video.getImage()));
    }

    @Test
    public void deletesMoment() throws Exception {
        Moment moment = newMoment("to delete");
        manager.sendMoment(moment);
        await(() -> syncState(moment) == 1);
        Moment stored = manager.getMomentByUuid(null, moment.uniqueId);

        manager.removeMoment(stored);
        await(() -> manager.getMomentByUuid(null, moment.uniqueId) == null);
        await(() -> MomentsScreensTest.call(service, bobToken, "/news/timeline").getJSONArray("news_list").isEmpty());
    }

    @Test
    public void praisesOfflineAndSyncsLater() throws Exception {
        long newsId = MomentsScreensTest.post(service, bobToken, "praise me", "[]");
        Moment moment = fetch(null).get(0);
        MomentsApi.getInstance().baseUrl = deadUrl();
        PraiseInfo praise = new PraiseInfo();
        praise.mePraise = true;
        PraiseManager.getInstance().savePraise(moment.uniqueId, moment.newsId, praise);
        await(() -> state(PraiseManager.getInstance().getDbHelper(), "praises", moment.uniqueId) == 1);

        goOnline();
        await(() -> MomentsScreensTest.call(service, bobToken, "/news/get_praise_users", "news_id", "" + newsId).getJSONArray("users").size() == 1);
        await(() -> state(PraiseManager.getInstance().getDbHelper(), "praises", moment.uniqueId) == 0);

        praise.mePraise = false;
        PraiseManager.getInstance().savePraise(moment.uniqueId, moment.newsId, praise);
        await(() -> MomentsScreensTest.call(service, bobToken, "/news/get_praise_users", "news_id", "" + newsId).getJSONArray("users").isEmpty());
        JSONArray alerts = MomentsScreensTest.call(service, bobToken, "/news/get_messages").getJSONArray("messages");
        assertEquals(0, alerts.getJSONObject(0).getIntValue("type"));
        assertEquals(2, alerts.getJSONObject(1).getIntValue("type"));
    }

    @Test
    public void commentsOfflineAndSyncsLater() throws Exception {
        long newsId = MomentsScreensTest.post(service, bobToken, "comment me", "[]");
        Moment moment = fetch(null).get(0);
        moment.comments = new CommentList(moment.uniqueId, moment.newsId);
        moment.comments.pendingComments = new ArrayList<>();
        MomentsApi.getInstance().baseUrl = deadUrl();
        moment.comments.pendingComments.add(comment("first"));
        CommentRepository.getInstance().syncComments(moment.uniqueId, moment.newsId, moment.comments);
        await(() -> state(CommentRepository.getInstance().getCache(), "comments", moment.uniqueId) == 0);

        goOnline();
        await(() -> serverComments(newsId).size() == 1);
    }

    @Test
    public void loadsAlertsAndUnreadCount() throws Exception {
        Moment moment = newMoment("read this");
        manager.sendMoment(moment);
        await(() -> syncState(moment) == 1);
        long newsId = manager.getMomentByUuid(null, moment.uniqueId).newsId;
        MomentsScreensTest.call(service, bobToken, "/news/praise", "news_id", "" + newsId, "praise", "1");
        MomentsScreensTest.call(service, bobToken, "/comment/put", "target_id", "" + newsId, "type", "0", "unique_id", "c1", "content", "nice");

        MomentsSdk.fetchMessages();
        await(() -> MomentsSdk.getTags().size() == 2);
        MessageManager messages = MessageManager.getInstance();
        await(() -> messages.getDatabase().countMessagesAfter(0) == 2);
        assertTrue(MomentsSdk.getInstance().hasNewMessages());
        MomentNotice latest = messages.getDatabase().getLatestMessage();
        assertEquals(MomentNotice.NoticeType.COMMENT, latest.type);
        assertEquals("Bob", latest.sender.getName());

        // As the alerts page marks them read.
        MomentsConfig config = MomentsConfig.getInstance();
        config.maxMessageCursor = latest.cursorId;
        config.saveTask.cancel();
        config.saveTask.schedule(500);
        assertFalse(MomentsSdk.getInstance().hasNewMessages());
        await(() -> MomentsScreensTest.call(service, token, "/user/get_config").getLongValue("read_msg_max_cursor_id") == latest.cursorId);
    }

    @Test
    public void readsAndSetsConfigAndUserInfo() throws Exception {
        MomentsConfig config = MomentsConfig.getInstance();
        config.fetchConfig();
        await(() -> MomentsSdk.getTags().size() == 2);
        config.setMaxMomentCursor(7);
        await(() -> MomentsScreensTest.call(service, token, "/user/get_config").getLongValue("read_news_max_cursor_id") == 7);

        List<MomentsConfig.ConfigUser> infos = new ArrayList<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("ver", 0L);
        params.put("open_id", bob);
        MomentsApi.getInstance().sendRequest(false, "/user/get_info_by_open_id", params, new UserInfoResponseHandler(config, infos::add));
        await(() -> !infos.isEmpty());
        assertEquals("Bob", infos.get(0).getUser().getName());
        assertTrue(config.userInfos.containsKey(bob));
    }

    @Test
    public void expiredTokenReachesTheApp() throws Exception {
        MomentsScreensTest.post(service, bobToken, "after renewal", "[]");
        List<String> asked = new ArrayList<>();
        MomentsSdk.setApiCallback(new MomentsSdk.ApiCallback() {
            @Override
            public void onTokenRequired() {
                asked.add(me);
                // The app fetches a new token from its server and hands it on.
                new Handler(Looper.getMainLooper()).post(() -> {
                    token = service.token(me, "Alice");
                    MomentsSdk.handleLoginResponse(login(token));
                });
            }
        });
        service.expire(token);

        assertEquals(1, fetch(null).size());
        assertEquals(1, asked.size());
    }

    private String login(String accessToken) {
        JSONObject data = new JSONObject();
        data.put("access_token", accessToken);
        data.put("base_api_url", service.baseUrl());
        JSONObject reply = new JSONObject();
        reply.put("ret", 0);
        reply.put("data", data);
        return reply.toJSONString();
    }

    private void goOnline() {
        MomentsApi.getInstance().baseUrl = service.baseUrl();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A loopback port nothing listens on. */
    private static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + MomentsService.PATH;
        }
    }

    private Moment newMoment(String content) {
        Moment moment = new Moment();
        moment.content = content;
        moment.createTime = new Date();
        moment.author = new User(me);
        return moment;
    }

    private Comment comment(String content) {
        Comment comment = new Comment();
        comment.content = content;
        comment.user = new User(me);
        comment.createTime = new Date();
        return comment;
    }

    private static File file(String text) throws IOException {
        File file = File.createTempFile("moment", null, RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    private List<Moment> fetch(String group) throws InterruptedException {
        List<List<Moment>> loaded = new ArrayList<>();
        manager.fetchTimeline(group, listInto(loaded));
        await(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    private static MomentsCallbacks.ListCallback listInto(List<List<Moment>> loaded) {
        return new MomentsCallbacks.ListCallback() {
            @Override
            public void onListLoaded(List<Moment> items) {
                loaded.add(items);
            }

            @Override
            public void onComplete() {
                loaded.add(null);
            }
        };
    }

    private JSONArray serverComments(long newsId) {
        return MomentsScreensTest.call(service, bobToken, "/comment/get", "target_id", "" + newsId).getJSONArray("comments");
    }

    private int syncState(Moment moment) {
        return state(manager.getDatabase(null), "moments WHERE uuid = ?", moment.uniqueId);
    }

    /** The syncState of one row, -9 when there is none. */
    private static int state(SQLiteOpenHelper db, String table, String uuid) {
        String where = table.contains("WHERE") ? table : table + " WHERE momentUUID = ?";
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT syncState FROM " + where, new String[]{uuid})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -9;
        }
    }

    private String download(String key) throws IOException {
        return read(new URL(MomentsApi.getInstance().getImageUrl(key)).openStream());
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Runs the main looper, with its clock, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
