package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.fragment.ChatInputFragment;
import com.beltatra.fragment.ChatVoiceRecordingFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.ForwardInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.UnreadRecords;
import com.beltatra.net.AppManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.MessageManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DateFormatter;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.ListChatReceiverBubbleMessage;
import com.beltatra.view.ListChatSenderBubbleMessage;
import com.beltatra.view.ListChatSystemView;
import com.beltatra.view.ListChatTipView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One conversation with a user, a team or an app account. It lists the stored messages a page at
 * a time, sends what the input fragment produces and answers the screens it opens for photos, the
 * camera, a place, a file, a card and a video.
 */
public class ChatActivity extends BaseFragmentActivity {
    public static final String EXTRA_CHAT_CATEGORY = "chatCategory";
    public static final String EXTRA_CATEGORY_ID = "categoryID";
    public static final String EXTRA_FORWARD_INFO = "forwardInfo";
    private static final int REQUEST_CODE_CHAT_INFO = 16;
    private static final int REQUEST_CODE_FORWARD = 20;
    /**
     * Two messages further apart than this get a time row between them.
     */
    private static final long TIME_ROW_GAP = 5 * 60 * 1000L;

    ChatInputFragment inputFragment;
    ChatVoiceRecordingFragment recordingFragment;
    FragmentManager fragmentManager;
    ChatAdapter adapter;
    Uri cameraUri;
    Message2.SessionType chatType;
    long targetId;
    View contentView;
    View tipView;
    DelayedTask hideTipTask;
    int voiceDuration;
    /**
     * The blinking voice row shown while a recording runs; rebuilt after each reset.
     */
    Message2 recordingMessage;
    /**
     * The message whose forward target the picker is choosing.
     */
    Message2 forwardMessage;
    private ListView listView;
    private PublicTitleFragment titleFragment;
    private Dialog waitingDialog;

    public static void start(Context context, Contact user) {
        start(context, Message2.SessionType.USER_MESSAGE, user.userId, null);
    }

    public static void start(Context context, Team team) {
        start(context, Message2.SessionType.TEAM_MESSAGE, team.getId(), null);
    }

    public static void start(Context context, AppInfo app) {
        start(context, Message2.SessionType.APP_MESSAGE, app.getId(), null);
    }

    /**
     * Opens the chat; a non-null forward is sent into it once it has opened.
     */
    public static void start(Context context, Message2.SessionType chatType, long targetId, ForwardInfo forward) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_CATEGORY, chatType.value());
        intent.putExtra(EXTRA_CATEGORY_ID, targetId);
        if (forward != null) {
            intent.putExtra(EXTRA_FORWARD_INFO, forward);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private final PublicTitleFragment.TitleActionListener titleListener = new PublicTitleFragment.TitleActionListener() {
        @Override
        public void onBack() {
            finish();
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onTitleClick() {
        }

        @Override
        public void onActionClick() {
        }

        @Override
        public void onSlidingMenuClick() {
        }

        @Override
        public void onMoreClick() {
            Intent intent = new Intent(ChatActivity.this, ChatInfoActivity.class);
            intent.putExtra(EXTRA_CHAT_CATEGORY, chatType.value());
            intent.putExtra(EXTRA_CATEGORY_ID, targetId);
            startActivityForResult(intent, REQUEST_CODE_CHAT_INFO);
        }

        @Override
        public void onSearchClick() {
        }
    };

    /**
     * The listener MessageManager had when this chat came to the front (the service's). It still
     * hears each change, and gets its place back when the chat pauses.
     */
    private MessageManager.MessageListener foundListener;

    /**
     * MessageManager reports here while this chat is in front; every change reloads the rows
     * from the database.
     */
    private final MessageManager.MessageListener messageListener = new MessageManager.MessageListener() {
        @Override
        public void onRefresh() {
            if (foundListener != null) {
                foundListener.onRefresh();
            }
            adapter.reloadMessages(true);
        }

        @Override
        public void onMessageUpdated(Message2 message) {
            if (foundListener != null) {
                foundListener.onMessageUpdated(message);
            }
            adapter.reloadMessages(false);
        }

        @Override
        public void onUserLoaded(boolean success) {
            if (foundListener != null) {
                foundListener.onUserLoaded(success);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onTeamLoaded(boolean success, long teamId) {
            if (foundListener != null) {
                foundListener.onTeamLoaded(success, teamId);
            }
            if (success && chatType == Message2.SessionType.TEAM_MESSAGE && teamId == targetId) {
                adapter.reloadMessages(true);
            }
        }

        @Override
        public void onMessageRemoved(Message2 message) {
            if (foundListener != null) {
                foundListener.onMessageRemoved(message);
            }
            adapter.reloadMessages(false);
        }

        @Override
        public void onAppLoaded(boolean success) {
            if (foundListener != null) {
                foundListener.onAppLoaded(success);
            }
            adapter.notifyDataSetChanged();
        }
    };

    private final ListChatBubbleMessage.BubbleEventListener bubbleListener = new ListChatBubbleMessage.BubbleEventListener() {
        @Override
        public void onBubbleClick(ListChatBubbleMessage bubble) {
            openMessage(bubble);
        }

        @Override
        public void onRetryClick(ListChatBubbleMessage bubble) {
            // The failed copy is dropped and the content is sent again as a new message.
            Message2 message = bubble.getMessage();
            IMClientApplication.getNotifyManager().dispatchMessage(message, false);
            MessageDao.getInstance().deleteMessage(message, new ChatAdapterReloadCallback(adapter));
        }

        @Override
        public void onBubbleLongClick(ListChatBubbleMessage bubble) {
            showMessageMenu(bubble.getMessage());
        }

        @Override
        public void onMentionClick(UnreadRecords.UnreadRecord mention) {
            ObjectInfoActivity.startByUserId(ChatActivity.this, mention.userId, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        fragmentManager = getSupportFragmentManager();
        contentView = findViewById(R.id.layout_chat_root);
        tipView = findViewById(R.id.text_chat_tip);
        listView = (ListView) findViewById(R.id.list_view_chat);
        titleFragment = (PublicTitleFragment) fragmentManager.findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.listener = titleListener;
        inputFragment = (ChatInputFragment) fragmentManager.findFragmentById(R.id.fragment_chat_input);
        inputFragment.listener = new ChatInputListener(this, (RelativeLayout) findViewById(R.id.layout_chat));
        adapter = new ChatAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reaching the top row loads the page before it.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    adapter.loadOlder();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        openChat(getIntent());
        if (savedInstanceState == null) {
            ForwardInfo forward = getIntent().getParcelableExtra(EXTRA_FORWARD_INFO);
            if (forward != null) {
                sendForward(forward);
            }
        }
    }

    /**
     * Reads the chat from the intent, then shows its title, its menus and its latest page.
     */
    private void openChat(Intent intent) {
        chatType = Message2.SessionType.valueOf(intent.getIntExtra(EXTRA_CHAT_CATEGORY, Message2.SessionType.USER_MESSAGE.value()));
        targetId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0);
        inputFragment.chatType = chatType;
        inputFragment.targetId = targetId;
        inputFragment.setChatConfig(chatType == Message2.SessionType.APP_MESSAGE ? getCurrentAppInfo() : null);
        titleFragment.setMoreVisible(chatType != Message2.SessionType.APP_MESSAGE);
        updateTitle();
        adapter.items.clear();
        adapter.existingUuids.clear();
        adapter.noMore = false;
        adapter.notifyDataSetChanged();
        adapter.loadLatest();
        IMClientApplication.getNotifyManager().clearUnread(chatType, targetId);
    }

    private void updateTitle() {
        String title = null;
        if (chatType == Message2.SessionType.USER_MESSAGE) {
            Contact user = getTargetInfo();
            title = user != null ? user.getDisplayName() : null;
        } else if (chatType == Message2.SessionType.TEAM_MESSAGE) {
            Team team = TeamManager.getTeam(targetId, false);
            title = team != null ? team.getName() : null;
        } else {
            AppInfo app = getCurrentAppInfo();
            title = app != null ? app.getName() : null;
        }
        titleFragment.setTitle(title != null ? title : getString(R.string.unknown_object));
    }

    /**
     * The user a one-to-one chat is with; null in team and app chats.
     */
    Contact getTargetInfo() {
        return chatType == Message2.SessionType.USER_MESSAGE ? OnlineUserCache.loadUser(targetId, true, true) : null;
    }

    AppInfo getCurrentAppInfo() {
        return AppManager.getInstance().getAppById(targetId);
    }

    @Override
    protected void setupIntentFilter(IntentFilter filter) {
        filter.addAction(BroadcastActions.messageStateChanged());
        filter.addAction(BroadcastActions.fileUploadProgressChanged());
        filter.addAction(BroadcastActions.voicePlayStopped());
        filter.addAction(BroadcastActions.teamReady());
        filter.addAction(BroadcastActions.userBaseInfoReady());
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        if (BroadcastActions.teamReady().equals(intent.getAction()) || BroadcastActions.userBaseInfoReady().equals(intent.getAction())) {
            updateTitle();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDelayExpired() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        foundListener = IMClientApplication.getNotifyManager().listener;
        IMClientApplication.getNotifyManager().listener = messageListener;
        adapter.reloadMessages(false);
        // A name changed while another screen was on top (no broadcast reaches a stopped screen).
        updateTitle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (IMClientApplication.getNotifyManager().listener == messageListener) {
            IMClientApplication.getNotifyManager().listener = foundListener;
        }
        IMClientApplication.getNotifyManager().clearUnread(chatType, targetId);
    }

    @Override
    protected void onDestroy() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        if (hideTipTask != null) {
            hideTipTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openChat(intent);
        ForwardInfo forward = intent.getParcelableExtra(EXTRA_FORWARD_INFO);
        if (forward != null) {
            sendForward(forward);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open face or more panel.
        if (keyCode == KeyEvent.KEYCODE_BACK && inputFragment.hideAllPanels()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void sendText(String text) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        UnreadRecords mentions = chatType == Message2.SessionType.TEAM_MESSAGE ? inputFragment.getMentions() : null;
        IMClientApplication.getNotifyManager().sendTextMessage(chatType, targetId, text, mentions);
        inputFragment.setInputText("");
        adapter.reloadMessages(true);
    }

    /**
     * Whole seconds in a span of milliseconds.
     */
    static long roundDuration(long millis) {
        return millis / 1000;
    }

    static void resetVoiceState(ChatActivity activity) {
        activity.voiceDuration = 0;
        activity.recordingMessage = null;
    }

    /**
     * Stores the recording under its MD5 and sends it with its length rounded to the second.
     */
    static void sendVoice(ChatActivity activity, String path, int millis) {
        resetVoiceState(activity);
        String md5 = HashUtils.md5OfFile(path);
        if (md5 != null) {
            File voiceFile = AppStorage.getInstance().getVoiceFile(md5);
            new File(path).renameTo(voiceFile);
            IMClientApplication.getNotifyManager().sendVoiceMessage(activity.chatType, activity.targetId, md5, roundDuration(millis + 500), voiceFile);
        }
        activity.adapter.reloadMessages(true);
    }

    static void resetFileState(ChatActivity activity) {
        activity.inputFragment.hideAllPanels();
        activity.adapter.reloadMessages(true);
    }

    static void afterFileLoaded(ChatActivity activity) {
        if (activity.waitingDialog != null) {
            activity.waitingDialog.dismiss();
        }
    }

    static void scrollToBottom(final ChatActivity activity, boolean smooth) {
        final int last = activity.adapter.getCount() - 1;
        if (last < 0) {
            return;
        }
        if (smooth) {
            activity.listView.smoothScrollToPosition(last);
        } else {
            activity.listView.setSelection(last);
            if (activity.listView.getHeight() == 0) {
                // Rows loaded before the list's first layout: select again once it has its size.
                activity.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.listView.setSelection(last);
                    }
                });
            }
        }
    }

    private void showWaiting() {
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        }
        waitingDialog.show();
    }

    private void sendFile(String path) {
        if (path == null) {
            Toast.makeText(this, getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        showWaiting();
        new FileSendTask(this, path).execute();
    }

    private void sendPhotos(List<String> paths, boolean compress) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        inputFragment.hideAllPanels();
        new PhotoSendTask(this, paths, compress).execute();
    }

    /**
     * The recorder leaves the video and its first frame at the two paths; both are stored under
     * the video's MD5 before sending.
     */
    private void sendVideo(String videoPath, String imagePath) {
        String md5 = videoPath != null ? HashUtils.md5OfFile(videoPath) : null;
        if (md5 == null) {
            return;
        }
        File videoFile = AppStorage.getInstance().getVideoFile(md5);
        new File(videoPath).renameTo(videoFile);
        File imageFile = AppStorage.getInstance().getImageFile(md5 + Message2.SMALL_IMAGE_EXT);
        if (imagePath != null) {
            new File(imagePath).renameTo(imageFile);
        }
        IMClientApplication.getNotifyManager().sendVideoMessage(chatType, targetId, md5, md5 + Message2.SMALL_IMAGE_EXT, videoFile, imageFile);
        adapter.reloadMessages(true);
    }

    /**
     * A file reached through a content URI is copied into the receive folder first, under its
     * display name.
     */
    private String resolvePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            name = HashUtils.md5String(uri.toString());
        }
        File file = AppStorage.getInstance().getReceiveFile(name);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            AppStorage.copyStream(in, new FileOutputStream(file), null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    /**
     * Shared content becomes an image or file message when it carries a stream, a link message
     * when it carries a URL, and a text message otherwise.
     */
    private void sendForward(ForwardInfo forward) {
        if (forward.uri != null) {
            String path = resolvePath(forward.uri);
            if (forward.type != null && forward.type.startsWith("image/")) {
                if (path != null) {
                    sendPhotos(Collections.singletonList(path), true);
                }
            } else {
                sendFile(path);
            }
        } else if (forward.url != null && forward.url.length() > 0) {
            IMClientApplication.getNotifyManager().sendLink(chatType, targetId, forward.title, forward.description, forward.imageUrl, forward.url);
            adapter.reloadMessages(true);
        } else if (forward.title != null && forward.title.length() > 0) {
            sendText(forward.title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHAT_INFO) {
            if (resultCode == ChatInfoActivity.RESULT_CODE_QUIT) {
                finish();
            } else if (resultCode == RESULT_OK && data != null) {
                // Adding people to a one-to-one chat makes a discussion, which this screen now shows.
                openChat(data);
            }
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ChatInputFragment.REQUEST_CODE_AT_PICKER:
                // The input fragment asked through this activity; the picked member goes to it.
                inputFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case ListChatBubbleMessage.ACTIVITY_REQUEST_CODE_FULL_MESSAGE:
                ObjectInfoActivity.startByUserId(this, data.getLongExtra("userId", 0), false);
                break;
            case 11:
                sendPhotos((List<String>) data.getSerializableExtra("photoPickerList"), !data.getBooleanExtra("photoPickerUseSource", false));
                break;
            case 12:
                if (cameraUri != null) {
                    sendPhotos(Collections.singletonList(cameraUri.getPath()), true);
                }
                break;
            case 13:
                IMClientApplication.getNotifyManager().sendMap(chatType, targetId, data.getStringExtra(BaiduMapActivity.EXTRA_ADDRESS));
                adapter.reloadMessages(true);
                break;
            case 14:
                sendFile(resolvePath(data.getData()));
                break;
            case 18:
                if (!UserPickerToolbar.getObjects().isEmpty() && UserPickerToolbar.getObjects().get(0) instanceof Long) {
                    Contact card = OnlineUserCache.loadUser((Long) UserPickerToolbar.getObjects().get(0), true, true);
                    if (card != null) {
                        IMClientApplication.getNotifyManager().sendCard(chatType, targetId, card);
                        adapter.reloadMessages(true);
                    }
                }
                break;
            case REQUEST_CODE_FORWARD:
                Object target = UserPickerToolbar.getObjects().isEmpty() ? null : UserPickerToolbar.getObjects().get(0);
                if (forwardMessage != null && target instanceof Long) {
                    IMClientApplication.getNotifyManager().forwardToUser(forwardMessage, OnlineUserCache.loadUser((Long) target, true, true));
                } else if (forwardMessage != null && target instanceof Team) {
                    IMClientApplication.getNotifyManager().forwardToTeam(forwardMessage, (Team) target);
                }
                adapter.reloadMessages(false);
                break;
            case 19:
                sendVideo(data.getStringExtra(VideoRecorderActivity.VIDEO_PATH), data.getStringExtra(VideoRecorderActivity.IMAGE_PATH));
                break;
        }
    }

    /**
     * A tap on a bubble opens what the message holds.
     */
    private void openMessage(ListChatBubbleMessage bubble) {
        Message2 message = bubble.getMessage();
        switch (message.contentType) {
            case IMAGE:
                showImages(message);
                break;
            case VOICE:
                message.startVoiceAction(this, true, AudioManager.STREAM_MUSIC);
                adapter.notifyDataSetChanged();
                break;
            case VIDEO:
                bubble.getVideoView().loadVideo(true);
                break;
            case FILE: {
                Intent intent = new Intent(this, FileActivity.class);
                intent.putExtra(FileActivity.FILE_MESSAGE_UUID, message.uuid);
                startActivity(intent);
                break;
            }
            case MAP: {
                Intent intent = new Intent(this, BaiduMapActivity.class);
                intent.putExtra(BaiduMapActivity.MAP_LOCATION_MESSAGE_UUID, message.uuid);
                startActivity(intent);
                break;
            }
            case CARD:
                ObjectInfoActivity.startByUserId(this, message.getCardInfo().userId, true);
                break;
            case SUBSCRIPTION:
                start(this, message.getAppInfo());
                break;
            case LINK:
                AppLauncher.openApp(this, null, message.getLinkInfo().url, null, message.getLinkInfo().title, true);
                break;
            case CALL: {
                Contact user = getTargetInfo();
                if (user != null) {
                    Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("call_type", "call");
                    intent.putExtra("call_media_type", "video".equals(message.getCallInfo().type) ? "video" : "audio");
                    intent.putExtra("call_target", user.userId);
                    startActivity(intent);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Browses every image of the loaded rows, starting at the tapped one.
     */
    private void showImages(Message2 tapped) {
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> thumbs = new ArrayList<String>();
        int index = 0;
        for (ChatItem item : adapter.items) {
            if (item.type == ChatItemType.MESSAGE && item.message.contentType == Message2.MessageType.IMAGE) {
                if (item.message == tapped) {
                    index = urls.size();
                }
                urls.add(item.message.getImageThumbUrl());
                thumbs.add(AppStorage.getInstance().getImageFile(item.message.getImageInfo().getSmallPath()).getPath());
            }
        }
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        intent.putStringArrayListExtra(ImageBrowserActivity.EXTRA_IMAGES_URL, urls);
        intent.putStringArrayListExtra(ImageBrowserActivity.EXTRA_THUMBS_LOCAL_FILE, thumbs);
        intent.putExtra(ImageBrowserActivity.EXTRA_DEFAULT_INDEX, index);
        startActivity(intent);
    }

    /**
     * A long press offers to copy a text message, to forward a message to another chat, to recall
     * one this user sent, and to delete any message from this device.
     */
    void showMessageMenu(final Message2 message) {
        final List<String> items = new ArrayList<String>();
        if (message.contentType == Message2.MessageType.TEXT) {
            items.add(getString(R.string.copy_to_clickboard));
        }
        if (message.sent && message.contentType != Message2.MessageType.CALL) {
            items.add(getString(R.string.forward_message));
        }
        if (message.outgoing && message.sent && message.senderId > 0) {
            items.add(getString(R.string.recall_message));
        }
        items.add(getString(R.string.delete_message));
        new AlertDialog.Builder(this).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items.get(which);
                if (item.equals(getString(R.string.copy_to_clickboard))) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, message.content));
                    return;
                }
                if (item.equals(getString(R.string.forward_message))) {
                    forwardMessage = message;
                    UserPickerActivity.start(ChatActivity.this, REQUEST_CODE_FORWARD, getString(R.string.forward_message), false, true, false, false, 1, 1, null);
                    return;
                }
                if (item.equals(getString(R.string.recall_message))) {
                    IMClientApplication.getNotifyManager().sendCancel(message);
                    adapter.reloadMessages(false);
                    return;
                }
                for (int i = adapter.items.size() - 1; i >= 0; i--) {
                    if (adapter.items.get(i).message == message) {
                        adapter.items.remove(i);
                    }
                }
                adapter.existingUuids.remove(message.uuid);
                MessageDao.getInstance().deleteMessage(message, new ChatAdapterRebuildCallback(adapter));
            }
        }).show();
    }

    enum ChatItemType {
        TIME, MESSAGE
    }

    static final class ChatItem {
        final ChatItemType type;
        final Message2 message;

        ChatItem(ChatItemType type, Message2 message) {
            this.type = type;
            this.message = message;
        }
    }

    /**
     * The rows of the chat: messages in time order with a time row before each gap. Messages read
     * from the database are tracked by uuid in existingUuids; rows not tracked there (the
     * recording row) survive a reload.
     */
    static final class ChatAdapter extends BaseAdapter {
        private static final int TYPE_SENDER = 0;
        private static final int TYPE_RECEIVER = 1;
        private static final int TYPE_TIME = 2;
        private static final int TYPE_TIP = 3;
        private static final int TYPE_SYSTEM = 4;

        final List<ChatItem> items = new ArrayList<ChatItem>();
        final Map<String, Message2> existingUuids = new HashMap<String, Message2>();
        final ChatActivity activity;
        boolean loading;
        boolean noMore;

        ChatAdapter(ChatActivity activity) {
            this.activity = activity;
        }

        /**
         * Appends the messages in order, with a time row wherever one follows the previous message
         * by more than five minutes.
         */
        static void appendMessages(ChatAdapter adapter, List<Message2> messages) {
            Date last = null;
            for (int i = adapter.items.size() - 1; i >= 0 && last == null; i--) {
                if (adapter.items.get(i).type == ChatItemType.MESSAGE) {
                    last = adapter.items.get(i).message.sendDate;
                }
            }
            for (Message2 message : messages) {
                if (message.sendDate != null && (last == null || message.sendDate.getTime() - last.getTime() > TIME_ROW_GAP)) {
                    adapter.items.add(new ChatItem(ChatItemType.TIME, message));
                }
                if (message.sendDate != null) {
                    last = message.sendDate;
                }
                adapter.items.add(new ChatItem(ChatItemType.MESSAGE, message));
            }
        }

        /**
         * Messages come oldest first. With refresh they replace the stored rows and the list
         * shows its end; without, they are an older page put before the rows already shown.
         */
        static void applyLoadedMessages(ChatAdapter adapter, boolean refresh, List<Message2> messages) {
            adapter.loading = false;
            List<Message2> kept = new ArrayList<Message2>();
            List<Message2> transients = new ArrayList<Message2>();
            for (ChatItem item : adapter.items) {
                if (item.type == ChatItemType.MESSAGE) {
                    (adapter.existingUuids.containsKey(item.message.uuid) ? kept : transients).add(item.message);
                }
            }
            List<Message2> all = new ArrayList<Message2>(messages);
            if (refresh) {
                adapter.existingUuids.clear();
            } else {
                if (messages.isEmpty()) {
                    adapter.noMore = true;
                }
                all.addAll(kept);
            }
            for (Message2 message : messages) {
                adapter.existingUuids.put(message.uuid, message);
            }
            int oldCount = adapter.items.size();
            adapter.items.clear();
            appendMessages(adapter, all);
            appendMessages(adapter, transients);
            adapter.notifyDataSetChanged();
            if (refresh) {
                scrollToBottom(adapter.activity, false);
            } else {
                adapter.activity.listView.setSelection(adapter.items.size() - oldCount);
            }
        }

        /**
         * The local id of the oldest stored row shown, or Long.MAX_VALUE when none is.
         */
        private long oldestId() {
            long oldest = Long.MAX_VALUE;
            for (Message2 message : existingUuids.values()) {
                oldest = Math.min(oldest, message.sendTime);
            }
            return oldest;
        }

        void loadLatest() {
            loading = true;
            MessageDao dao = MessageDao.getInstance();
            dao.executor.execute(dao.new OlderLoadTask(activity.chatType, activity.targetId, Long.MAX_VALUE, dao.getSession(), new ChatAdapterLoadCallback(this, true)));
        }

        void loadOlder() {
            if (loading || noMore || existingUuids.isEmpty()) {
                return;
            }
            loading = true;
            MessageDao dao = MessageDao.getInstance();
            dao.executor.execute(dao.new OlderLoadTask(activity.chatType, activity.targetId, oldestId(), dao.getSession(), new ChatAdapterLoadCallback(this, false)));
        }

        /**
         * Reads again every stored row from the oldest one shown, and the newer ones.
         */
        void reloadMessages(final boolean scroll) {
            if (existingUuids.isEmpty()) {
                if (!loading) {
                    loadLatest();
                }
                return;
            }
            MessageDao dao = MessageDao.getInstance();
            dao.executor.execute(dao.new NewerLoadTask(activity.chatType, activity.targetId, oldestId() - 1, dao.getSession(), new MessageDao.LoadCallback() {
                @Override
                public void onMessagesLoaded(List<Message2> messages) {
                    // The task gives the newest first.
                    List<Message2> ordered = new ArrayList<Message2>(messages);
                    Collections.reverse(ordered);
                    int first = activity.listView.getFirstVisiblePosition();
                    applyLoadedMessages(ChatAdapter.this, true, ordered);
                    if (!scroll) {
                        activity.listView.setSelection(first);
                    }
                }
            }));
        }

        private boolean isRecording() {
            return activity.recordingFragment != null && activity.recordingFragment.isAdded();
        }

        /**
         * The blinking row of the voice being recorded, shown with the seconds counted so far.
         */
        private Message2 getRecordingMessage() {
            if (activity.recordingMessage == null) {
                Message2 message = new Message2();
                message.senderId = Message2.MESSAGE_ID_RECORDING;
                message.sessionType = activity.chatType;
                message.chatId = activity.targetId;
                message.contentType = Message2.MessageType.VOICE;
                message.outgoing = true;
                message.sent = true;
                message.sendDate = new Date();
                message.fromUserId = LoginSession.getInstance().userId;
                activity.recordingMessage = message;
            }
            activity.recordingMessage.setContent(Message2.buildVoiceJson("", activity.voiceDuration));
            return activity.recordingMessage;
        }

        @Override
        public int getCount() {
            return items.size() + (isRecording() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        private Message2 messageAt(int position) {
            return position < items.size() ? items.get(position).message : getRecordingMessage();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < items.size() && items.get(position).type == ChatItemType.TIME) {
                return TYPE_TIME;
            }
            Message2 message = messageAt(position);
            switch (message.contentType) {
                case TIP:
                case CANCELED:
                    return TYPE_TIP;
                case SYSTEM:
                    return TYPE_SYSTEM;
                default:
                    return message.outgoing ? TYPE_SENDER : TYPE_RECEIVER;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message2 message = messageAt(position);
            switch (getItemViewType(position)) {
                case TYPE_TIME: {
                    TextView timeView = convertView != null ? (TextView) convertView : new TextView(activity);
                    timeView.setGravity(android.view.Gravity.CENTER);
                    timeView.setText(DateFormatter.format(activity, message.sendDate));
                    return timeView;
                }
                case TYPE_TIP: {
                    ListChatTipView tipRow = convertView != null ? (ListChatTipView) convertView : new ListChatTipView(activity);
                    tipRow.setMessage(message);
                    return tipRow;
                }
                case TYPE_SYSTEM: {
                    ListChatSystemView systemRow = convertView != null ? (ListChatSystemView) convertView : new ListChatSystemView(activity);
                    systemRow.setMessage(message);
                    return systemRow;
                }
                default: {
                    ListChatBubbleMessage bubble = (ListChatBubbleMessage) convertView;
                    if (bubble == null) {
                        bubble = message.outgoing ? new ListChatSenderBubbleMessage(activity) : new ListChatReceiverBubbleMessage(activity);
                        bubble.setOnEvent(activity.bubbleListener);
                        final ListChatBubbleMessage row = bubble;
                        bubble.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                activity.showMessageMenu(row.getMessage());
                                return true;
                            }
                        });
                    }
                    bubble.setIndex(position);
                    bubble.setMessage(message);
                    return bubble;
                }
            }
        }
    }
}
