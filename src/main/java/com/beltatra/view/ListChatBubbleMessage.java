/*
 * Renders one chat message as a list row: a sender avatar and name beside a tinted nine-patch
 * bubble that holds exactly one content child view chosen by message type. setMessage binds a
 * Message2; updateBubbleContent rebuilds the header and content only when the bound object changes
 * or a refresh is forced, while updateStatusViews refreshes the sending, failure, upload and read
 * indicators on every call. In editing mode dispatchTouchEvent turns short taps into selection
 * toggles reported to a ListItemEvent. The static bindLinkifiedText layers mention spans, emoticon
 * image spans and filtered link spans over the message text. The bubble bitmaps are static, shared
 * by every row and decoded once by loadBubbleBitmaps, which the constructor calls before building
 * the background.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.FullScreenMessageActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.MessageType;
import com.beltatra.model.Message2.SessionType;
import com.beltatra.model.Team;
import com.beltatra.model.UnreadRecords;
import com.beltatra.model.UnreadRecords.UnreadRecord;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.TextViewFixTouchConsume;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kxh.vstyle.cn.R;

/**
 * Subclasses pass the layout resource to inflate; an instance of ListChatSenderBubbleMessage gets
 * the sender bubble and any other subclass gets the receiver bubble. The row registers itself as
 * the bubble's click listener for non-text content and forwards those clicks to
 * BubbleEventListener.onBubbleClick.
 */
public abstract class ListChatBubbleMessage extends LinearLayout implements View.OnClickListener {
    public final static int ACTIVITY_REQUEST_CODE_FULL_MESSAGE = 10;
    /**
     * Stays 0 until setMaxWidthDP is called; it is stored but nothing in this class reads it.
     */
    private static int maxWidthDP = 0;
    /**
     * Maximum text width in dp, converted to pixels when text is bound; it starts at 208 and
     * becomes maxWidth - 138 after setMaxWidthDP.
     */
    private static int bubbleTextMaxWidth = 208;
    /**
     * Size limit handed to CircleImageView.setMessageImage for image messages.
     */
    private static int imageMaxSize = 150;
    /**
     * The untinted decodes supply the nine-patch chunk and the tinted copies supply the pixels;
     * all four are null until loadBubbleBitmaps runs and are then shared by every row.
     */
    private static Bitmap senderBubbleImage = null;
    private static Bitmap receiverBubbleImage = null;
    private static Bitmap senderBubbleTinted = null;
    private static Bitmap receiverBubbleTinted = null;
    /**
     * Receives the message and its new selection state each time a tap toggles selection in
     * editing mode.
     */
    private ListItemEvent editingListener;
    /**
     * Receives bubble clicks, retry clicks, avatar long clicks and mention clicks; every call site
     * checks it for null first.
     */
    private BubbleEventListener onEvent;
    /**
     * Consulted by the video content view through videoEventHandler.
     */
    private BubbleInterceptor onChatBubbleEvent;
    /**
     * Passed through to the image and video content views when they bind a message.
     */
    private boolean asyncMode;
    /**
     * Kept so the text view's custom long click can report this row, rather than the text view, as
     * the source.
     */
    View.OnLongClickListener onLongClickListener;
    private CircleImageView headImage;
    private FrameLayout bubbleLayout;
    private TextView senderNameView, senderIdentityView, progressText;
    private ImageView sendFailIcon, unclickIcon;
    private ImageView checkBox;
    /**
     * Current bound message; updateBubbleContent, updateStatusViews and the avatar click handler
     * dereference it without a null check, so it must be set before any of them runs.
     */
    Message2 message;
    private Integer index;
    /**
     * The single content child inside bubbleLayout; each bind reuses it when it already has the
     * needed class and otherwise removes it and adds a new one.
     */
    private View contentView;
    /**
     * Non-null only while a voice message with sender id -2 is blinking.
     */
    private AlphaAnimation blinkAnimation;
    /**
     * isMine() of the last voice message shown, compared in setMessage to force a rebind when
     * ownership differs.
     */
    private boolean voiceState;
    /**
     * Background and padding captured in the constructor so restoreBubbleBackground can undo what
     * a video binding strips off.
     */
    private Drawable bubbleBackground;
    private int bubblePaddingLeft, bubblePaddingTop, bubblePaddingRight, bubblePaddingBottom;
    private ProgressBar sendingProgress;
    /**
     * 是否在编辑
     */
    boolean editing = false;
    /**
     * 是否选中为编辑=true;
     */
    public boolean selected = false;
    /**
     * Position of the last ACTION_DOWN, compared against ACTION_UP to decide whether an
     * editing-mode gesture was a tap.
     */
    private float touchDownX;
    private float touchDownY;

    public static int getMaxWidthDP() {
        return maxWidthDP;
    }

    /**
     * Affects every row because the width is static, but only from each row's next text binding;
     * for example setMaxWidthDP(360) gives a text width of 222 dp.
     */
    public static void setMaxWidthDP(int maxWidth) {
        maxWidthDP = maxWidth;
        bubbleTextMaxWidth = maxWidth - 138;
    }

    /**
     * Inflates the subclass layout into this row, looks up the child views, builds the bubble
     * background and wires the avatar and retry listeners; no message is bound yet.
     */
    public ListChatBubbleMessage(final Context context, int resource) {
        super(context);
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this row with attachToRoot true makes the inflated views children of this
        // LinearLayout.
        vi.inflate(resource, this, true);
        headImage = (CircleImageView) findViewById(R.id.chat_message_headimage);
        bubbleLayout = (FrameLayout) findViewById(R.id.chat_message_bubble);
        senderNameView = (TextView) findViewById(R.id.chat_message_sender_name);
        senderIdentityView = (TextView) findViewById(R.id.chat_message_sender_identity);
        sendingProgress = (ProgressBar) findViewById(R.id.chat_message_sending);
        sendFailIcon = (ImageView) findViewById(R.id.chat_message_send_fail);
        progressText = (TextView) findViewById(R.id.text_progress);
        unclickIcon = (ImageView) findViewById(R.id.image_unclick);
        checkBox = (ImageView) findViewById(R.id.chat_checkbox);
        // Must run before the backgrounds are built, because the static bitmaps are null until
        // loaded.
        ListChatBubbleMessage.loadBubbleBitmaps(getContext());
        if (this instanceof ListChatSenderBubbleMessage) {
            // The drawable takes its pixels from the tinted bitmap but its stretch regions from
            // the original bitmap's nine-patch chunk; the empty Rect supplies zero drawable
            // padding.
            bubbleLayout.setBackgroundDrawable(new NinePatchDrawable(getContext().getResources(), senderBubbleTinted, senderBubbleImage.getNinePatchChunk(), new Rect(), null));
        } else {
            bubbleLayout.setBackgroundDrawable(new NinePatchDrawable(getContext().getResources(), receiverBubbleTinted, receiverBubbleImage.getNinePatchChunk(), new Rect(), null));
        }
        // Captured after the background is set so the video case can drop the background and a
        // later bind can put back this exact drawable and padding.
        bubbleBackground = bubbleLayout.getBackground();
        bubblePaddingLeft = bubbleLayout.getPaddingLeft();
        bubblePaddingTop = bubbleLayout.getPaddingTop();
        bubblePaddingRight = bubbleLayout.getPaddingRight();
        bubblePaddingBottom = bubbleLayout.getPaddingBottom();
        // These four views are null-checked because a layout may omit them; the name, identity,
        // checkbox and avatar views are used without checks, so every layout must contain them.
        if (sendingProgress != null) sendingProgress.setVisibility(GONE);
        if (sendFailIcon != null) sendFailIcon.setVisibility(GONE);
        if (progressText != null) progressText.setVisibility(GONE);
        if (unclickIcon != null) unclickIcon.setVisibility(GONE);
        senderIdentityView.setVisibility(VISIBLE);
        checkBox.setVisibility(GONE);
        // Opens the sender's profile: by user id for one-to-one messages, by user id plus chat id
        // for team messages; other session types do nothing on tap.
        headImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getContext().getApplicationContext();
                switch (message.sessionType) {
                    case USER_MESSAGE:
                        ObjectInfoActivity.startByUserId(context, message.fromUserId, false);
                        break;
                    case TEAM_MESSAGE:
                        ObjectInfoActivity.startByIds(context, message.fromUserId, message.chatId, false);
                        break;
                    default:
                        break;
                }

            }
        });
        // Reports the avatar long press and returns true so no plain click follows it.
        headImage.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (onEvent != null) {
                    onEvent.onBubbleLongClick(ListChatBubbleMessage.this);
                }
                return true;
            }
        });
        // Tapping the failure icon asks the listener to resend this row's message.
        if (sendFailIcon != null) sendFailIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onEvent != null) {
                    onEvent.onRetryClick(ListChatBubbleMessage.this);
                }
            }
        });
    }

    public void setOnListChatEditingListener(ListItemEvent listener) {
        editingListener = listener;
    }

    private boolean isEditingSelected() {
        return selected;
    }

    /**
     * Updates the checkbox only when the state really changes; its selected state mirrors the
     * flag.
     */
    public void setEditingSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            checkBox.setSelected(this.selected);
        }
    }

    private boolean isEditing() {
        return editing;
    }

    /**
     * Entering editing shows the checkbox and disables the bubble, avatar and retry icon so their
     * click actions cannot fire while dispatchTouchEvent handles taps as selection; leaving
     * reverses all of it.
     */
    public void setEditingState(boolean editing) {
        if (this.editing != editing) {
            this.editing = editing;
            if (this.editing) {
                checkBox.setVisibility(VISIBLE);
                if (bubbleLayout != null) {
                    bubbleLayout.setEnabled(false);
                    bubbleLayout.setClickable(false);
                }
                if (headImage != null) {
                    headImage.setEnabled(false);
                    headImage.setClickable(false);
                }
                if (sendFailIcon != null) {
                    sendFailIcon.setEnabled(false);
                    sendFailIcon.setClickable(false);
                }
            } else {
                checkBox.setVisibility(GONE);
                if (bubbleLayout != null) {
                    bubbleLayout.setEnabled(true);
                    bubbleLayout.setClickable(true);
                }
                if (headImage != null) {
                    headImage.setEnabled(true);
                    headImage.setClickable(true);
                }
                if (sendFailIcon != null) {
                    sendFailIcon.setClickable(true);
                    sendFailIcon.setEnabled(true);
                }
            }
        }
    }

    /**
     * While editing, an ACTION_UP within 5 dp of the ACTION_DOWN on both axes toggles selection,
     * tells the editing listener and consumes the event so children never see the release. For
     * example, if 5 dp converts to 10 px, a 3 px by 2 px drift counts as a tap while a 12 px drift
     * is dispatched normally. Without an editing listener every event goes through normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded whether or not editing is on, so the position is ready if editing starts
        // mid-gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
            touchDownY = ev.getY();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP && isEditing()) {
            if (Math.abs(touchDownX - ev.getX()) < DisplayUtils.dip2px(getContext(), 5)
                    && Math.abs(touchDownY - ev.getY()) < DisplayUtils.dip2px(getContext(), 5)) {
                if (editingListener != null) {
                    setEditingSelected(!isEditingSelected());
                    editingListener.onEditingSelected(message, isEditingSelected());
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public BubbleEventListener getOnEvent() {
        return onEvent;
    }

    public void setOnEvent(BubbleEventListener onEvent) {
        this.onEvent = onEvent;
    }

    private boolean isAsyncMode() {
        return asyncMode;
    }

    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    /**
     * Decodes and tints each side's bubble only when its untinted bitmap is still null, so
     * repeated calls from every constructor do the work once per process.
     */
    public static void loadBubbleBitmaps(final Context context) {
        if (senderBubbleImage == null) {
            int color = context.getResources().getColor(R.color.chat_sender_bubble_color);
            senderBubbleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_sender_no);
            senderBubbleTinted = BitmapUtils.tintBitmap(senderBubbleImage, color);
        }
        if (receiverBubbleImage == null) {
            int color = context.getResources().getColor(R.color.chat_receiver_bubble_color);
            receiverBubbleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_receiver_no);
            receiverBubbleTinted = BitmapUtils.tintBitmap(receiverBubbleImage, color);
        }
    }

    /**
     * Besides the row itself, the listener goes on the bubble, which would otherwise take long
     * presses on its own; the row's tag is copied at this moment, so the tag must be set before
     * this call.
     */
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        onLongClickListener = listener;
        if (bubbleLayout != null) {
            bubbleLayout.setTag(getTag());
            bubbleLayout.setOnLongClickListener(listener);
        }
    }

    public Message2 getMessage() {
        return message;
    }

    public void setTextMessage(String text) {
    }

    /**
     * A null message is stored and nothing is redrawn. Otherwise voice messages whose ownership
     * changed, file messages and messages with sender id -2 clear the stored message so the
     * identity check below sees a change and rebuilds the content. Rebinding the same object, such
     * as after a send-state update, refreshes only the status views.
     */
    public void setMessage(Message2 msg) {
        if (msg == null) {
            this.message = msg;
            return;
        }
        if (msg.contentType == MessageType.VOICE && voiceState != msg.isMine()) message = null;
        if (msg.contentType == MessageType.FILE) message = null;
        if (msg.senderId == -2) {
            message = null;
        }
        // Identity, not equals: a different object with equal fields still triggers a full content
        // rebind.
        if (message != msg) {
            this.message = msg;
            updateBubbleContent();
        }
        updateStatusViews();
    }

    private void updateViews() {
        updateBubbleContent();
        updateStatusViews();
    }

    /**
     * Does nothing for sender id 0. Incoming messages show the unclicked marker unless canceled
     * and the spinner while voice is playing. Outgoing messages show the failure icon when a
     * resend is needed, or the spinner plus upload percentage while in flight, unsent and more
     * than 300 ms away from their send date. The blink animation and the read-receipt label
     * follow.
     */
    private void updateStatusViews() {
        if (message.senderId != 0) {
            if (!message.outgoing) {
                if (!message.isCanceled()) {
                    unclickIcon.setVisibility(VISIBLE);
                } else {
                    unclickIcon.setVisibility(GONE);
                }
                if (message.voicePlaying) {
                    sendingProgress.setVisibility(VISIBLE);
                } else {
                    sendingProgress.setVisibility(GONE);
                }
            } else {
                Context context = getContext().getApplicationContext();
                if (message.needsResend()) {
                    sendingProgress.setVisibility(GONE);
                    sendFailIcon.setVisibility(VISIBLE);
                    progressText.setVisibility(GONE);
                } else if (IMClientApplication.getNotifyManager().isInFlight(message)
                        && message.outgoing && !message.sent && Math.abs(message.sendDate.getTime() - new Date().getTime()) > 300) {
                    sendingProgress.setVisibility(VISIBLE);
                    sendFailIcon.setVisibility(GONE);
                    if (message.contentType == MessageType.IMAGE || message.contentType == MessageType.FILE || message.contentType == MessageType.VIDEO) {
                        float progress = IMClientApplication.getApiHelper().getUploadProgress(message.uuid);
                        // Progress is a fraction: 0.374 shows "37%", while anything below 0.01
                        // hides the label so "0%" never appears.
                        if (progress >= 0.01) {
                            progressText.setText(((int) (progress * 100)) + "%");
                            progressText.setVisibility(VISIBLE);
                        } else {
                            progressText.setVisibility(GONE);
                        }
                    } else {
                        progressText.setVisibility(GONE);
                    }
                } else {
                    sendingProgress.setVisibility(GONE);
                    sendFailIcon.setVisibility(GONE);
                    progressText.setVisibility(GONE);
                }
            }

            // A voice message with sender id -2 blinks between full and 30% opacity every 380 ms,
            // reversing forever. The animation is created once and kept until a later bind with a
            // non-zero sender id shows any other message.
            if (message.contentType == MessageType.VOICE) {
                if (message.senderId == -2) {
                    if (blinkAnimation == null) {
                        blinkAnimation = new AlphaAnimation(1.0f, 0.3f);
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        blinkAnimation.setDuration(380);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        blinkAnimation.setFillAfter(true);
                        // Attaching and starting at once makes the blink begin without waiting for
                        // another layout pass.
                        bubbleLayout.setAnimation(blinkAnimation);
                        blinkAnimation.startNow();
                    }
                } else {
                    if (blinkAnimation != null) {
                        blinkAnimation.cancel();
                        blinkAnimation = null;
                        bubbleLayout.clearAnimation();
                    }
                }
            } else if (blinkAnimation != null) {
                blinkAnimation.cancel();
                blinkAnimation = null;
                bubbleLayout.clearAnimation();
            }
            // Read receipts apply to one-to-one messages that are not call, tip or system types. A
            // sent outgoing message gets the read or unread label in progressText, replacing any
            // upload percentage set above; an unsent outgoing message keeps whatever the in-flight
            // branch left there; incoming messages hide the label.
            if (message.sessionType == SessionType.USER_MESSAGE
                    && message.contentType != MessageType.CALL
                    && message.contentType != MessageType.TIP
                    && message.contentType != MessageType.SYSTEM) {
                if (message.sent) {
                    if (message.outgoing) {
                        if (message.isSuccessFlagged()) {
                            progressText.setText(getContext().getString(R.string.message_has_read));
                            progressText.setTextColor(getResources().getColor(R.color.list_item_chat_state_read_color));
                            progressText.setVisibility(VISIBLE);
                        } else {
                            progressText.setText(getContext().getString(R.string.message_has_not_read));
                            progressText.setTextColor(getResources().getColor(R.color.list_item_chat_state_unread_color));
                            progressText.setVisibility(VISIBLE);
                        }
                    }
                } else if (!message.outgoing) {
                    progressText.setVisibility(GONE);
                }
            } else if (!message.outgoing) {
                progressText.setVisibility(GONE);
            }
        }
    }

    /**
     * Binds the header by session type, restores the bubble background unless the message is a
     * video, then shows the content view for the message type. Session types other than the three
     * handled leave the avatar and name as the previous binding left them.
     */
    private void updateBubbleContent() {
        // sender name and identity
        Context context = getContext().getApplicationContext();
        switch (message.sessionType) {
            case USER_MESSAGE:
                headImage.setUserImage(IMClientApplication.getUserManager().loadUser(message.fromUserId, true, true));
                senderNameView.setVisibility(GONE);
                senderIdentityView.setVisibility(VISIBLE);
                break;
            case TEAM_MESSAGE:
                // The display name comes from the user manager while the avatar comes from
                // OnlineUserCache, so the two can come from different sources.
                Contact sender = IMClientApplication.getUserManager().loadUser(message.fromUserId, false, true);
                headImage.setUserImage(OnlineUserCache.getInstance().loadUser(message.fromUserId, true, true));
                senderNameView.setVisibility(VISIBLE);
                senderIdentityView.setVisibility(GONE);
                Team team = IMClientApplication.getTeamManager().getTeam(message.chatId, false);
                // A remark the team holds for this sender's user id takes precedence over the
                // display name.
                if (sender != null && team != null && team.getRemarks() != null && team.getRemarks().indexOfKey(sender.userId) >= 0) {
                    senderNameView.setText(team.getRemarks().get(sender.userId));
                } else {
                    senderNameView.setText(sender != null ? sender.getDisplayName() : getContext().getText(R.string.unknown_object));
                    // When the sender is unknown the placeholder is shown and the team's members
                    // are fetched; team may be null at this point and is passed on as is.
                    if (sender == null) IMClientApplication.getTeamManager().fetchMembers(team, true, null);
                }
                break;
            case APP_MESSAGE:
                if (message.outgoing) {
                    headImage.setUserImage(IMClientApplication.getUserManager().loadUser(message.fromUserId, true, true));
                    senderNameView.setVisibility(GONE);
                    senderIdentityView.setVisibility(VISIBLE);
                } else {
                    // Incoming app messages show the app's icon, looked up by chat id, instead of
                    // a user avatar.
                    headImage.setAppImage(IMClientApplication.getAppsManager().getAppById(message.chatId));
                    senderNameView.setVisibility(GONE);
                    senderIdentityView.setVisibility(VISIBLE);
                }
                break;
        }

        // content
        if (message.contentType != MessageType.VIDEO) restoreBubbleBackground();
        // Each case follows the same shape: reuse contentView if it already has the needed class,
        // otherwise remove it, create and add the new view, and then bind the message into it.
        switch (message.contentType) {
            case TEXT:
                if (contentView == null || !(contentView instanceof TextViewFixTouchConsume)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    TextViewFixTouchConsume contentTextView = new TextViewFixTouchConsume(getContext());
                    Context ctx = getContext().getApplicationContext();
                    // Text size is read from settings only when the view is created, so a size
                    // change reaches only text views created afterwards.
                    contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getSettings().textSize.size());
                    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tlp.gravity = Gravity.CENTER;
                    // Margins of 5 dp keep the text off the bubble's edge on all four sides.
                    int m = DisplayUtils.dip2px(getContext(), 5);
                    tlp.setMargins(m, m, m, m);
                    contentTextView.setGravity(Gravity.LEFT);
                    bubbleLayout.addView(contentTextView, tlp);
                    contentView = (View) contentTextView;
                    // Double tap opens the full-screen message unless the row is editing; the cast
                    // requires the row to have been built with an Activity context.
                    contentTextView.setOnDoubleClickListener(new TextViewFixTouchConsume.OnDoubleClickListener() {
                        @Override
                        public void onDoubleClick() {
                            if (!editing) {
                                FullScreenMessageActivity.start((Activity) getContext(), message);
                            }
                        }
                    });
                }

                TextViewFixTouchConsume textView = (TextViewFixTouchConsume) contentView;
                // bubbleTextMaxWidth is in dp, so it is converted here; a setMaxWidthDP call is
                // picked up on the next bind.
                textView.setMaxWidth(DisplayUtils.dip2px(getContext(), bubbleTextMaxWidth));
                // Text and link colors depend on direction and are reapplied on every bind because
                // a reused text view may have shown the other direction.
                textView.setTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_text_color) : getResources().getColor(R.color.chat_receiver_text_color));
                textView.setLinkTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_link_text_color) : getResources().getColor(R.color.chat_receiver_link_text_color));
                // Text relies on this custom long click and the double tap rather than the bubble
                // click listener; the long press is reported with this row as its source.
                textView.setOnCustomLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (onLongClickListener != null) {
                            onLongClickListener.onLongClick(ListChatBubbleMessage.this);
                        }
                        return true;
                    }
                });
                bindLinkifiedText(getContext(), textView, message, new MentionClickListener() {
                    @Override
                    public void onMentionClick(UnreadRecord mention) {
                        if (onEvent != null) {
                            onEvent.onMentionClick(mention);
                        }
                    }
                });
                break;
            case IMAGE:
                // Any ImageView passes the reuse test, and the cast then treats it as a
                // CircleImageView, the type created here.
                if (contentView == null || !(contentView instanceof ImageView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    CircleImageView newImageView = new CircleImageView(getContext());
                    newImageView.setRound((int) getResources().getDimension(R.dimen.chat_bubble_round_border_radius));
                    newImageView.setScaleType(ScaleType.CENTER_CROP);
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(newImageView);
                    contentView = newImageView;
                }
                ((CircleImageView) contentView).setMessageImage(message, imageMaxSize, asyncMode);
                break;
            case VOICE:
                if (contentView == null || !(contentView instanceof ListChatVoiceView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    // The voice view receives the direction at construction, and a reused voice
                    // view keeps the direction it was created with.
                    ListChatVoiceView voiceView = new ListChatVoiceView(getContext(), message.outgoing);
                    bubbleLayout.setOnClickListener(this);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    bubbleLayout.addView(voiceView, lp);
                    contentView = voiceView;
                }
                ((ListChatVoiceView) contentView).setMessage(message);
                voiceState = message.isMine(); // remembered so setMessage can detect a change
                break;
            case VIDEO:
                // Videos are drawn without the bubble: the background goes and the padding on one
                // side drops to 0 (right when outgoing, left when incoming). The padding is read
                // from the current values, so repeated video binds keep that side at 0 until
                // restoreBubbleBackground resets it.
                bubbleLayout.setBackgroundDrawable(null);
                if (message.outgoing) {
                    bubbleLayout.setPadding(bubbleLayout.getPaddingLeft(), bubbleLayout.getPaddingTop(), 0, bubbleLayout.getPaddingBottom());
                } else {
                    bubbleLayout.setPadding(0, bubbleLayout.getPaddingTop(), bubbleLayout.getPaddingRight(), bubbleLayout.getPaddingBottom());
                }
                if (contentView == null || !(contentView instanceof ListChatVideoView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatVideoView videoView = new ListChatVideoView(getContext());
                    videoView.setOnVideoEvent(videoEventHandler);
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(videoView);
                    contentView = videoView;
                }
                ListChatVideoView newVideoView = (ListChatVideoView) contentView;
                newVideoView.setMessage(message, asyncMode);
                // An outgoing video sent within the last minute starts loading at once: sent 45 s
                // ago loads, sent 90 s ago does not.
                if (message.outgoing && (Math.abs(new Date().getTime() - message.sendDate.getTime()) < 60000)) {
                    newVideoView.loadVideo(false);
                }
                break;
            case FILE:
                if (contentView == null || !(contentView instanceof ListChatFileView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatFileView fileView = new ListChatFileView(getContext());
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(fileView);
                    contentView = fileView;
                }
                ((ListChatFileView) contentView).setMessage(message);
                break;
            case MAP:
                if (contentView == null || !(contentView instanceof ListChatMapView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatMapView mapView = new ListChatMapView(getContext());
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(mapView);
                    contentView = mapView;
                }
                ((ListChatMapView) contentView).setMessage(message);
                break;
            case CALL:
                if (contentView == null || !(contentView instanceof ListChatCallView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatCallView callView = new ListChatCallView(getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    int m = DisplayUtils.dip2px(getContext(), 5);
                    lp.setMargins(m, m, m, m);
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(callView, lp);
                    contentView = callView;
                }
                ((ListChatCallView) contentView).setMessage(message);
                break;
            // Tip and system messages change no content, so whatever content view the previous
            // binding added stays in the bubble.
            case TIP:
                break;
            case SYSTEM:
                break;
            case CARD:
                if (contentView == null || !(contentView instanceof ListChatCardView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatCardView cardView = new ListChatCardView(getContext());
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(cardView);
                    contentView = cardView;
                }
                ((ListChatCardView) contentView).setMessage(message);
                break;
            case SUBSCRIPTION:
                if (contentView == null || !(contentView instanceof ListChatSubscriptionView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatSubscriptionView subscriptionView = new ListChatSubscriptionView(getContext());
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(subscriptionView);
                    contentView = subscriptionView;
                }
                ((ListChatSubscriptionView) contentView).setMessage(message);
                break;
            case LINK:
                if (contentView == null || !(contentView instanceof ListChatLinkView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatLinkView linkView = new ListChatLinkView(getContext());
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(linkView);
                    contentView = linkView;
                }
                ((ListChatLinkView) contentView).setMessage(message);
                break;
            case HISTORY:
                if (contentView == null || !(contentView instanceof ListChatHistoryView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatHistoryView linkView = new ListChatHistoryView(getContext());
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(linkView);
                    contentView = linkView;
                }
                ((ListChatHistoryView) contentView).setMessage(message);
                break;
            // Any other type, including types added later, gets the generic unknown view with 5 dp
            // margins.
            default:
                if (contentView == null || !(contentView instanceof ListChatUnknownView)) {
                    if (contentView != null) {
                        bubbleLayout.removeView(contentView);
                    }
                    ListChatUnknownView callView = new ListChatUnknownView(getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    int m = DisplayUtils.dip2px(getContext(), 5);
                    lp.setMargins(m, m, m, m);
                    bubbleLayout.setOnClickListener(this);
                    bubbleLayout.addView(callView, lp);
                    contentView = callView;
                }
                ((ListChatUnknownView) contentView).setMessage(message);
                break;
        }
    }

    /**
     * Reports the event as handled only when an interceptor is set and it answers true for this
     * row; without one the answer is false.
     */
    private ListChatVideoView.VideoEventListener videoEventHandler = new ListChatVideoView.VideoEventListener() {
        @Override
        public boolean isHandled() {
            return onChatBubbleEvent == null ? false
                    : onChatBubbleEvent.shouldIntercept(ListChatBubbleMessage.this);
        }
    };

    /**
     * Builds or reuses a voice content view, binds the message and records its ownership, matching
     * the VOICE case of updateBubbleContent.
     */
    private void showVoiceView() {
        if (contentView == null || !(contentView instanceof ListChatVoiceView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatVoiceView voiceView = new ListChatVoiceView(getContext(), message.outgoing);
            bubbleLayout.setOnClickListener(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            bubbleLayout.addView(voiceView, lp);
            contentView = voiceView;
        }
        ((ListChatVoiceView) contentView).setMessage(message);
        voiceState = message.isMine(); // remembered so setMessage can detect a change
    }

    private void showMapView() {
        if (contentView == null || !(contentView instanceof ListChatMapView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatMapView mapView = new ListChatMapView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(mapView);
            contentView = mapView;
        }
        ((ListChatMapView) contentView).setMessage(message);
    }

    private void showFileView() {
        if (contentView == null || !(contentView instanceof ListChatFileView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatFileView fileView = new ListChatFileView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(fileView);
            contentView = fileView;
        }
        ((ListChatFileView) contentView).setMessage(message);
    }

    /**
     * Acts only while the background is null, which happens only after a video binding removed it;
     * it restores the drawable and all four paddings captured in the constructor.
     */
    private void restoreBubbleBackground() {
        if (bubbleLayout.getBackground() == null) {
            bubbleLayout.setBackgroundDrawable(bubbleBackground);
            bubbleLayout.setPadding(bubblePaddingLeft, bubblePaddingTop, bubblePaddingRight, bubblePaddingBottom);
        }
    }

    public BubbleInterceptor getOnChatBubbleEvent() {
        return onChatBubbleEvent;
    }

    public void setOnChatBubbleEvent(BubbleInterceptor onChatBubbleEvent) {
        this.onChatBubbleEvent = onChatBubbleEvent;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Use with caution.
     *
     * @return null if contentView is null or not ListChatVideoView.
     */
    public ListChatVideoView getVideoView() {
        return contentView == null || !(contentView instanceof ListChatVideoView) ? null
                : (ListChatVideoView) contentView;
    }

    /**
     * Mirrors the VIDEO case: drops the background, zeroes the tail-side padding, reuses or
     * creates the video view and loads a video sent within the last minute.
     */
    private void showVideoView() {
        bubbleLayout.setBackgroundDrawable(null);
        if (message.outgoing) {
            bubbleLayout.setPadding(bubbleLayout.getPaddingLeft(), bubbleLayout.getPaddingTop(), 0, bubbleLayout.getPaddingBottom());
        } else {
            bubbleLayout.setPadding(0, bubbleLayout.getPaddingTop(), bubbleLayout.getPaddingRight(), bubbleLayout.getPaddingBottom());
        }
        if (contentView == null || !(contentView instanceof ListChatVideoView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatVideoView videoView = new ListChatVideoView(getContext());
            videoView.setOnVideoEvent(videoEventHandler);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(videoView);
            contentView = videoView;
        }
        ListChatVideoView newVideoView = (ListChatVideoView) contentView;
        newVideoView.setMessage(message, asyncMode);
        if (message.outgoing && (Math.abs(new Date().getTime() - message.sendDate.getTime()) < 60000)) {
            newVideoView.loadVideo(false);
        }
    }

    /**
     * Mirrors the IMAGE case, reusing any ImageView child and binding the message image with the
     * size limit and async flag.
     */
    private void showImageView() {
        if (contentView == null || !(contentView instanceof ImageView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            CircleImageView newImageView = new CircleImageView(getContext());
            newImageView.setRound((int) getResources().getDimension(R.dimen.chat_bubble_round_border_radius));
            newImageView.setScaleType(ScaleType.CENTER_CROP);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(newImageView);
            contentView = newImageView;
        }
        ((CircleImageView) contentView).setMessageImage(message, imageMaxSize, asyncMode);
    }

    /**
     * Mirrors the TEXT case: creates the text view with settings-based size, 5 dp margins and
     * double-tap handling if needed, then applies width, colors, long click and linkified text.
     */
    private void showTextView() {
        if (contentView == null || !(contentView instanceof TextViewFixTouchConsume)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            TextViewFixTouchConsume contentTextView = new TextViewFixTouchConsume(getContext());
            Context ctx = getContext().getApplicationContext();
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getSettings().textSize.size());
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.gravity = Gravity.CENTER;
            int m = DisplayUtils.dip2px(getContext(), 5);
            tlp.setMargins(m, m, m, m);
            contentTextView.setGravity(Gravity.LEFT);
            bubbleLayout.addView(contentTextView, tlp);
            contentView = contentTextView;
            contentTextView.setOnDoubleClickListener(new TextViewFixTouchConsume.OnDoubleClickListener() {
                @Override
                public void onDoubleClick() {
                    if (!editing) {
                        FullScreenMessageActivity.start((Activity) getContext(), message);
                    }
                }
            });
        }

        TextViewFixTouchConsume textView = (TextViewFixTouchConsume) contentView;
        textView.setMaxWidth(DisplayUtils.dip2px(getContext(), bubbleTextMaxWidth));
        textView.setTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_text_color) : getResources().getColor(R.color.chat_receiver_text_color));
        textView.setLinkTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_link_text_color) : getResources().getColor(R.color.chat_receiver_link_text_color));
        textView.setOnCustomLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClick(ListChatBubbleMessage.this);
                }
                return true;
            }
        });
        bindLinkifiedText(getContext(), textView, message, new MentionClickListener() {
            @Override
            public void onMentionClick(UnreadRecord mention) {
                if (onEvent != null) {
                    onEvent.onMentionClick(mention);
                }
            }
        });
    }

    /**
     * Builds the displayed text in stages: mention spans and emoticon image spans on a
     * SpannableString, then Linkify web, phone and custom-scheme links, then a pass that converts
     * or discards each URL span. Static, so other views can bind message text the same way.
     */
    public static void bindLinkifiedText(Context context, TextViewFixTouchConsume textView, Message2 message, final MentionClickListener mentionListener) {
        String content = message.content;
        SpannableString ss = new SpannableString(content);
        // Mentions use the text view's default link color both as normal and highlight color.
        applyMentionSpans(ss, message, textView.getLinkTextColors().getDefaultColor(), mentionListener);
        // Matches a bracketed run with no closing bracket inside, such as "[abc]"; only runs
        // FaceManager knows become images.
        Pattern emotionPattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        // Any failure while adding emoticons is ignored, and the text is shown with whatever spans
        // were added before it.
        try {
            applyEmojiSpans(context, ss, emotionPattern, 0);
        } catch (Exception e) {
        }
        textView.setText(ss);
        // Linkify may install its own movement method on the text view; it is cleared below and
        // the custom method is set at the end.
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        Pattern pattern = Pattern.compile("weex://\\S*");
        Linkify.addLinks(textView, pattern, "weex");
        pattern = Pattern.compile("weexs://\\S*");
        Linkify.addLinks(textView, pattern, "weexs");
        textView.setMovementMethod(null);
        CharSequence text = textView.getText();
        // Spans are read from the current text, while edits go to the copy in style, which
        // replaces the text at the end.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);

            for (URLSpan url : urls) {
                String urlStr = url.getURL();
                // Phone links are left as Linkify created them.
                if (urlStr.startsWith("tel:")) {
                    continue;
                }
                String[] split = urlStr.split("\\.");
                // a short last part without Chinese characters looks like a real domain suffix
                boolean looksLikeUrl = false;
                if (split.length >= 2) {
                    String string = split[split.length - 1];
                    int k = string.indexOf("/");
                    if (k > 0) {
                        string = string.substring(0, k);
                    }

                    k = string.indexOf(".");
                    if (k > 0) {
                        string = string.substring(0, k);
                    }

                    if (string.length() <= 3) {
                        looksLikeUrl = true;
                        for (char c : string.toCharArray()) {
                            if (Pinyin.isChinese(c)) {
                                looksLikeUrl = false;
                                break;
                            }
                        }
                    }
                }

                if (!looksLikeUrl && !content.contains(urlStr)) {
                    int start = sp.getSpanStart(url);
                    int end1 = sp.getSpanEnd(url);
                    style.delete(start, end1);
                    SpannableString replace = new SpannableString(urlStr.replace("http://", ""));
                    style.insert(start, replace);
                } else {
                    if (urlStr.startsWith("http://")
                            && (content.contains("weex://" + urlStr.replace("http://", ""))
                            || content.contains("weexs://" + urlStr.replace("http://", "")))
                            ) {
                        style.removeSpan(url);
                    } else {
                        // Every other link becomes a LinkClickSpan over the same range, and the
                        // Linkify span is removed so only one click target remains.
                        style.setSpan(new LinkClickSpan(context, url.getURL()), sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        style.removeSpan(url);
                    }
                }
            }
            textView.setText(style);
        }

        // Set last so Linkify's earlier changes to the movement method do not stay in effect.
        textView.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance());
    }

    private static void applyMentionSpans(SpannableString content, Message2 message, final int linkTextColor, final MentionClickListener mentionListener) {
        if (message.getReadState().records.size() == 0) {
            return;
        }
        List<UnreadRecord> urs = message.getReadState().getUnreadRecords();
        for (int mentionIndex = 0, i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '@') {
                for (UnreadRecord mention : urs) {
                    if (mention.position == mentionIndex) {
                        MentionSpan span = new MentionSpan(mention,
                                mentionListener,
                                linkTextColor,
                                linkTextColor);

                        // A count that runs past the end of the text is ignored and leaves that
                        // mention unstyled.
                        try {
                            content.setSpan(span, i, i + mention.count,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }
                // Counts every '@', including ones with no matching record, so record positions
                // refer to the nth '@' in the whole text.
                mentionIndex++;
            }
        }
    }

    /**
     * Scans from the start but skips matches before startPos and marks that FaceManager does not
     * know. On the first usable match it sets an image span, recurses from the match's end for the
     * remaining text and then breaks, so each emoticon adds one level of recursion. Exceptions
     * propagate to the caller.
     */
    private static void applyEmojiSpans(Context context, SpannableString s, Pattern emotionPattern, int startPos) throws Exception {
        Matcher matcher = emotionPattern.matcher(s);
        while (matcher.find()) {
            final String key = matcher.group();
            if (matcher.start() < startPos) {
                continue;
            }
            FaceManager.FaceEntry entry = FaceManager.getInstance().getFaceByMark(key);
            if (entry == null)
                continue;
            // Emoticons are drawn 30 dp square; the cache key combines the face key with the pixel
            // size, such as "<key>_90" when 30 dp converts to 90 px.
            int size = DisplayUtils.dip2px(context, 30);
            FaceManager faceManager = FaceManager.getInstance();
            String cacheKey = entry.key + "_" + size;
            Bitmap bitmap;
            // Scaled bitmaps are cached in FaceManager and shared across messages; a source that
            // fails to load is not cached, so later binds try again.
            if (faceManager.bitmapCache.containsKey(cacheKey)) {
                bitmap = faceManager.bitmapCache.get(cacheKey);
            } else {
                Bitmap source = faceManager.loadFaceBitmap(entry);
                if (source != null) {
                    bitmap = BitmapUtils.scaleBitmap(source, size, size);
                    faceManager.bitmapCache.put(cacheKey, bitmap);
                } else {
                    bitmap = null;
                }
            }

            ImageSpan span = new ImageSpan(context, bitmap);

            int start = matcher.start();
            int end = start + key.length();
            // 设置图片
            s.setSpan(span, start, end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // 如果整个字符串还未验证完，则继续。。
            if (end < s.length()) {
                applyEmojiSpans(context, s, emotionPattern, end); //递归
            }
            break;
        }
    }

    /**
     * Mirrors the default case: builds or reuses the unknown-type view with 5 dp margins and binds
     * the message.
     */
    private void showUnknownView() {
        if (contentView == null || !(contentView instanceof ListChatUnknownView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatUnknownView callView = new ListChatUnknownView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            int m = DisplayUtils.dip2px(getContext(), 5);
            lp.setMargins(m, m, m, m);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(callView, lp);
            contentView = callView;
        }
        ((ListChatUnknownView) contentView).setMessage(message);
    }

    /**
     * Mirrors the SUBSCRIPTION case, reusing or creating the subscription view and binding the
     * message.
     */
    private void showSubscriptionView() {
        if (contentView == null || !(contentView instanceof ListChatSubscriptionView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatSubscriptionView fileView = new ListChatSubscriptionView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(fileView);
            contentView = fileView;
        }
        ((ListChatSubscriptionView) contentView).setMessage(message);
    }

    /**
     * Mirrors the CARD case, reusing or creating the card view and binding the message.
     */
    private void showCardView() {
        if (contentView == null || !(contentView instanceof ListChatCardView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatCardView cardView = new ListChatCardView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(cardView);
            contentView = cardView;
        }
        ((ListChatCardView) contentView).setMessage(message);
    }

    /**
     * Mirrors the HISTORY case, reusing or creating the history view and binding the message.
     */
    private void showHistoryView() {
        if (contentView == null || !(contentView instanceof ListChatHistoryView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatHistoryView fileView = new ListChatHistoryView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(fileView);
            contentView = fileView;
        }
        ((ListChatHistoryView) contentView).setMessage(message);
    }

    /**
     * Mirrors the LINK case, reusing or creating the link view and binding the message.
     */
    private void showLinkView() {
        if (contentView == null || !(contentView instanceof ListChatLinkView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatLinkView linkView = new ListChatLinkView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(linkView);
            contentView = linkView;
        }
        ((ListChatLinkView) contentView).setMessage(message);
    }

    /**
     * Mirrors the CALL case: builds or reuses the call view with 5 dp margins and centered
     * vertically, then binds the message.
     */
    private void showCallView() {
        if (contentView == null || !(contentView instanceof ListChatCallView)) {
            if (contentView != null) {
                bubbleLayout.removeView(contentView);
            }
            ListChatCallView callView = new ListChatCallView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            int m = DisplayUtils.dip2px(getContext(), 5);
            lp.setMargins(m, m, m, m);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(callView, lp);
            contentView = callView;
        }
        ((ListChatCallView) contentView).setMessage(message);
    }

    /**
     * Every non-text content case registers this row as the bubble's click listener, so a bubble
     * tap reaches here and is forwarded with the row.
     */
    @Override
    public void onClick(View v) {
        if (onEvent != null) {
            onEvent.onBubbleClick(this);
        }
    }

    /**
     * Row-level callbacks; each is invoked only when a listener is set.
     */
    public interface BubbleEventListener {

        public void onBubbleClick(ListChatBubbleMessage bubble);

        public void onRetryClick(ListChatBubbleMessage bubble);

        public void onBubbleLongClick(ListChatBubbleMessage bubble);

        public void onMentionClick(UnreadRecords.UnreadRecord mention);
    }

    /**
     * Its answer becomes the video view's isHandled result for this row.
     */
    public static interface BubbleInterceptor {

        public boolean shouldIntercept(ListChatBubbleMessage listChatMessage);
    }

    /**
     * Replaces Linkify's URL spans so a tap goes through AppLauncher.openApp with the stored URL
     * and the context given at bind time.
     */
    private static final class LinkClickSpan extends ClickableSpan {
        private String url;
        private Context context;

        LinkClickSpan(Context context, String url) {
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            AppLauncher.openApp(context, null, url, null, null, true);
        }
    }

    public interface MentionClickListener {
        public void onMentionClick(UnreadRecord mention);
    }

    /**
     * Styles a mention in the given color with no underline and hands its record to the listener
     * on click.
     */
    public static final class MentionSpan extends ClickableSpan {

        private UnreadRecord mention;
        private MentionClickListener listener;
        private int normalColor;
        private int highlightColor;
        private boolean highlighted;
        private int extraFlags;

        public MentionSpan(
                UnreadRecord mention,
                MentionClickListener listener,
                int normalColor,
                int highlightColor) {
            super();

            this.mention = mention;
            this.listener = listener;
            this.normalColor = normalColor;
            this.highlightColor = highlightColor;
            this.extraFlags = 0;
        }

        private void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            // Uses highlightColor while highlighted and normalColor otherwise; bindLinkifiedText
            // passes the same color for both, so the two look alike there.
            ds.setColor(highlighted ? highlightColor : normalColor);
            // Overrides the underline that ClickableSpan's default drawing adds.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // A span built with a null listener ignores clicks.
            if (listener != null) {
                listener.onMentionClick(mention);
            }
        }

    }

}
