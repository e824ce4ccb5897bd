/*
 * Handles input-fragment events for ChatActivity: sending text, resizing the chat layout as the
 * keyboard and panels change, opening screens for the extra input types, press-to-talk voice
 * recording and app menu clicks. Most state it touches lives on the activity (recordingFragment,
 * voiceDuration, cameraUri, hideTipTask, tipView), so this listener holds only the activity and
 * the layout. Voice recording spans three touch phases. A press starts the recorder and its timer,
 * moves set the fragment's position zone, and release stops recording and then sends, previews or
 * discards the clip.
 */
package com.beltatra.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.audio.AudioRecorder;
import com.beltatra.fragment.ChatInputFragment;
import com.beltatra.fragment.ChatVoiceRecordingFragment;
import com.beltatra.fragment.MoreInputTypeFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Message2;
import com.beltatra.net.MessageManager;
import com.beltatra.net.VoicePlayer;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.photo.PickerImageActivity;
import com.beltatra.view.VoicePlayDialog;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

final class ChatInputListener
  implements ChatInputFragment.InputListener
{
  final ChatActivity activity;
  /**
   * Chat layout whose height is switched between MATCH_PARENT and fixed pixel values as panels
   * open and close.
   */
  final RelativeLayout layout;

  ChatInputListener(ChatActivity activity, RelativeLayout layout)
  {
    this.activity = activity;
    this.layout = layout;
  }

  /**
   * Delegates to the activity and always reports the text as handled.
   */
  @Override
  public final boolean onSendText(String text)
  {
    this.activity.sendText(text);
    return true;
  }

  @Override
  public final void onPanelOpened()
  {
    // The fragment is told the keyboard is hidden with height 0 before the layout is expanded.
    this.activity.inputFragment.onKeyboardChanged(false, 0);
    // The layout fills its parent while a panel is open.
    this.layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override
  public final void onKeyboardShown()
  {
    // Showing or hiding the keyboard changes no layout here; only Logger2.ignoreTrace runs.
    Logger2.ignoreTrace();
  }

  @Override
  public final void onKeyboardHidden()
  {
    Logger2.ignoreTrace();
  }

  @Override
  public final void onPanelClosed()
  {
    ViewGroup.LayoutParams layoutParams = this.layout.getLayoutParams();
    int height = this.layout.getHeight();
    ChatInputFragment inputFragment = this.activity.inputFragment;
    // The panel height is subtracted only when the more-input container is shown. For example, a
    // 1200 px layout with a visible 300 px container is set to 900 px.
    layoutParams.height = height - (inputFragment.moreInputContainer.getVisibility() == View.VISIBLE ? inputFragment.moreInputContainer.getHeight() : 0);
  }

  @Override
  public final void onTextInputFocused()
  {
    // Focusing the text field restores the full-parent height, the same as opening a panel.
    this.layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override
  public final void onFacePanelOpened()
  {
    // The layout is fixed to the content view's current measured height rather than MATCH_PARENT.
    this.layout.getLayoutParams().height = this.activity.contentView.getHeight();
  }

  @Override
  public final void onStateReset()
  {
  }

  /**
   * Dispatches on the input type's description string. Each branch starts a screen with its own
   * request code (11 photo, 12 camera, 13 location, 14 file, 18 card) so the activity's result
   * handling can tell replies apart. The checks are separate ifs, but the strings differ, so at
   * most one branch runs. An unknown description does nothing.
   */
  @Override
  public final void onMoreInputTypeClicked(MoreInputTypeFragment.InputType inputType)
  {
    if (inputType.description.equals("photo"))
    {
      Intent intent = new Intent(this.activity.getBaseContext(), PickerImageActivity.class);
      this.activity.startActivityForResult(intent, 11);
    }
    if (inputType.description.equals("camera"))
    {
      // The capture file is named from the current time, and its Uri is kept on the activity so
      // the file can be found when result 12 arrives.
      String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
      File file = AppStorage.getInstance().getCameraImageFile(timestamp, ".jpg");
      this.activity.cameraUri = Uri.fromFile(file);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, this.activity.cameraUri);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
      this.activity.startActivityForResult(intent, 12);
    }
    if (inputType.description.equals("location"))
    {
      Intent intent = new Intent(this.activity, BaiduMapActivity.class);
      this.activity.startActivityForResult(intent, 13);
    }
    if (inputType.description.equals("card"))
      UserPickerActivity.start(this.activity, 18, null, false, false, false, false, 1, 1, null);
    if (inputType.description.equals("smallVideo"))
    {
      // The video and its thumbnail paths come from the same timestamp and differ only by the
      // extension passed.
      String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
      String videoPath = AppStorage.getInstance().getVideoTempPath(timestamp, ".mp4");
      String thumbnailPath = AppStorage.getInstance().getVideoTempPath(timestamp, ".jpg");
      VideoRecorderActivity.start(this.activity, videoPath, thumbnailPath);
    }
    if (inputType.description.equals("file"))
    {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      // If no app can handle the chooser, a toast is shown and the exception goes no further.
      try
      {
        this.activity.startActivityForResult(Intent.createChooser(intent, this.activity.getString(R.string.choose_file_to_send)), 14);
      }
      catch (ActivityNotFoundException e)
      {
        Toast.makeText(this.activity.getBaseContext(), this.activity.getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
      }
    }
    // Both call kinds open CallActivity in a new task. The description itself is the media type,
    // and the chat target's user id is the callee.
    if ((inputType.description.equals("audio")) || (inputType.description.equals("video")))
    {
      Intent intent = new Intent(this.activity.getApplicationContext(), CallActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("call_type", "call");
      intent.putExtra("call_media_type", inputType.description);
      intent.putExtra("call_target", this.activity.getTargetInfo().userId);
      this.activity.startActivity(intent);
    }
  }

  /**
   * Counts a recording as too short only when it lasted from 1 to 349 ms, and shows a toast in
   * that case. For example 200 ms returns true, while 0 ms and 350 ms return false.
   */
  private boolean checkVoiceTooShort()
  {
    boolean tooShort = false;
    if ((this.activity.recordingFragment.elapsedMillis < 350) && (this.activity.recordingFragment.elapsedMillis > 0))
    {
      Toast.makeText(this.activity.getBaseContext(), this.activity.getString(R.string.voice_time_too_short), Toast.LENGTH_SHORT).show();
      tooShort = true;
    }
    return tooShort;
  }

  /**
   * Returns true, consuming the event, only when permission is missing or on a release without a
   * started recording.
   */
  @Override
  public final boolean onVoiceTouch(final View view, MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      // Without the permission the view is never selected, so the matching release is ignored
      // too.
      if (this.activity.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
      {
        Toast.makeText(this.activity.getBaseContext(), R.string.string_has_no_record_audio_permission, Toast.LENGTH_SHORT).show();
        return true;
      }
      // Selection marks that a recording really started; the release branch checks it before doing
      // anything.
      view.setSelected(true);
      // The recording fragment is created on the first press and reused by later ones.
      if (this.activity.recordingFragment == null)
        this.activity.recordingFragment = new ChatVoiceRecordingFragment();
      FragmentTransaction transaction = this.activity.fragmentManager.beginTransaction();
      transaction.replace(R.id.chat_voice_recording, this.activity.recordingFragment);
      transaction.addToBackStack(null);
      transaction.commitAllowingStateLoss();
      // Voice state and duration are cleared before the new timer begins ticking.
      ChatActivity.resetVoiceState(this.activity);
      this.activity.voiceDuration = 0;
      this.activity.recordingFragment.timeListener = new ChatVoiceRecordingFragment.RecordingTimeListener()
      {
        @Override
        public final void onTick()
        {
          // Elapsed time is offset by 500 ms before roundDuration, stored as an int, and the list
          // is redrawn on each tick.
          ChatInputListener.this.activity.voiceDuration = ((int)ChatActivity.roundDuration(ChatInputListener.this.activity.recordingFragment.elapsedMillis + 500));
          if (ChatInputListener.this.activity.adapter != null)
            ChatInputListener.this.activity.adapter.notifyDataSetChanged();
        }
      };
      ChatVoiceRecordingFragment fragment = this.activity.recordingFragment;
      // The fragment is reset before reuse. Its recorder is created only once, on the fragment's
      // audio file path, but gets a fresh listener for every press.
      fragment.reset();
      if (fragment.recorder == null)
        fragment.recorder = new AudioRecorder(fragment.audioFilePath);
      fragment.recorder.listener = fragment.new RecorderListener();
      // stop any voice playback before recording starts
      VoicePlayer.getInstance().stop();
      fragment.recorder.setRecording(true);
      fragment.recorder.start();
      Thread thread = new Thread(fragment.recorder);
      // The recorder is flagged and prepared on this thread before its own thread starts.
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
      // The timer is reused, and a new task fires every 200 ms, starting 200 ms after the press.
      if (fragment.timer == null)
        fragment.timer = new Timer();
      fragment.timerTask = fragment.new RecordingTimerTask();
      fragment.timer.schedule(fragment.timerTask, 200L, 200L);
      if (this.activity.adapter != null)
        this.activity.adapter.notifyDataSetChanged();
      ChatActivity.scrollToBottom(this.activity, true);
    }
    else if ((event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_CANCEL))
    {
      // Classifies the finger against the recording overlay's screen bounds. More than 50 dp below
      // its bottom is BLOW, inside its left half is LEFT, inside its right half is RIGHT, and
      // anything else, including points exactly on an edge or the centre line, is UPPER. Example:
      // overlay at x 0 to 400, y 1000 to 1200, with 50 dp at 150 px. A touch at (100, 1100) gives
      // LEFT, (300, 1100) gives RIGHT, and y 1300 is not past 1350, so it gives UPPER.
      if (event.getAction() == MotionEvent.ACTION_MOVE)
      {
        View recordingView = this.activity.findViewById(R.id.chat_voice_recording);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Event coordinates are relative to the pressed view, so its screen origin is added before
        // comparing with the overlay.
        float touchX = location[0] + event.getX();
        float touchY = location[1] + event.getY();
        recordingView.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = recordingView.getWidth() + left;
        int bottom = recordingView.getHeight() + top;
        int centerX = recordingView.getWidth() / 2 + left;
        if (touchY > DisplayUtils.dip2px(this.activity.getBaseContext(), 50.0F) + bottom)
          this.activity.recordingFragment.setPosition(ChatVoiceRecordingFragment.RecordingPosition.BLOW);
        else if ((touchX > left) && (touchX < centerX) && (touchY > top) && (touchY < bottom))
          this.activity.recordingFragment.setPosition(ChatVoiceRecordingFragment.RecordingPosition.LEFT);
        else if ((touchX > centerX) && (touchX < right) && (touchY > top) && (touchY < bottom))
          this.activity.recordingFragment.setPosition(ChatVoiceRecordingFragment.RecordingPosition.RIGHT);
        else
          this.activity.recordingFragment.setPosition(ChatVoiceRecordingFragment.RecordingPosition.UPPER);
      }
    }
    else
    {
      // UP and CANCEL both end the recording in the same way.
      if (!view.isSelected())
        return true;
      // The button stays disabled until stopRecording reports completion, so no new press can
      // start while the recorder is finishing.
      view.setEnabled(false);
      FragmentTransaction transaction = this.activity.fragmentManager.beginTransaction();
      transaction.remove(this.activity.recordingFragment);
      transaction.addToBackStack(null);
      // A failed commit is swallowed so that recording is still stopped below.
      try
      {
        transaction.commitAllowingStateLoss();
      }
      catch (Exception e)
      {
      }
      view.setSelected(false);
      // On completion, LEFT shows a preview dialog that sends only when its button is clicked.
      // RIGHT discards the clip, and any other position sends it at once. A too-short clip is
      // never sent. Only the immediate send returns early; every other path resets voice state and
      // redraws.
      this.activity.recordingFragment.stopRecording(new ChatVoiceRecordingFragment.RecordingCallback()
      {
        @Override
        public final void onComplete()
        {
          view.setEnabled(true);
          if (ChatInputListener.this.activity.recordingFragment.position == ChatVoiceRecordingFragment.RecordingPosition.LEFT)
          {
            if (!ChatInputListener.this.checkVoiceTooShort())
            {
              // Path and duration are copied into finals so the later click sends this recording's
              // values.
              final String path = ChatInputListener.this.activity.recordingFragment.audioFilePath;
              final int duration = ChatInputListener.this.activity.recordingFragment.elapsedMillis;
              VoicePlayDialog dialog = new VoicePlayDialog(ChatInputListener.this.activity, path, duration, new View.OnClickListener()
              {
                @Override
                public final void onClick(View clickedView)
                {
                  ChatActivity.sendVoice(ChatInputListener.this.activity, path, duration);
                }
              });
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }
          }
          else if ((ChatInputListener.this.activity.recordingFragment.position != ChatVoiceRecordingFragment.RecordingPosition.RIGHT) && (!ChatInputListener.this.checkVoiceTooShort()))
          {
            ChatActivity.sendVoice(ChatInputListener.this.activity, ChatInputListener.this.activity.recordingFragment.audioFilePath, ChatInputListener.this.activity.recordingFragment.elapsedMillis);
            return;
          }
          ChatActivity.resetVoiceState(ChatInputListener.this.activity);
          if (ChatInputListener.this.activity.adapter != null)
            ChatInputListener.this.activity.adapter.notifyDataSetChanged();
        }
      });
    }
    return false;
  }

  @Override
  public final void onAppMenuClicked(AppInfo.AppMenu appMenu)
  {
    // A non-empty menu URL opens that page, passing the current app info only in APP_MESSAGE
    // chats. Otherwise the menu key is sent as a MENU_CLICK event to the target and a tip is
    // shown.
    if ((appMenu.url != null) && (appMenu.url.length() > 0))
    {
      AppLauncher.openApp(this.activity, this.activity.chatType == Message2.SessionType.APP_MESSAGE ? this.activity.getCurrentAppInfo() : null, appMenu.url, null, appMenu.name, false);
      return;
    }
    this.activity.getApplication();
    IMClientApplication.getNotifyManager().sendAppEvent(null, this.activity.targetId, appMenu.key, MessageManager.AppEventType.MENU_CLICK, null);
    ChatActivity.scrollToBottom(this.activity, true);
    this.activity.tipView.setVisibility(View.VISIBLE);
    // The hide task is created once. Cancelling before scheduling restarts the 5000 delay, so
    // repeated clicks keep the tip shown until that delay passes after the last click.
    if (this.activity.hideTipTask == null)
      this.activity.hideTipTask = new DelayedTask()
      {
        @Override
        protected final void onDelayExpired()
        {
          ChatInputListener.this.activity.tipView.setVisibility(View.INVISIBLE);
        }
      };
    this.activity.hideTipTask.cancel();
    this.activity.hideTipTask.schedule(5000);
  }
}
