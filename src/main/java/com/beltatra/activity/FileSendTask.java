/*
 * Hashes a file off the UI thread and then sends it as a file message to the activity's current
 * chat target. doInBackground builds the File and computes its MD5 only when the path names a
 * regular file. onPostExecute, on the UI thread, sends, resets file state and scrolls only when a
 * hash was obtained, and calls afterFileLoaded either way.
 */
package com.beltatra.activity;

import android.os.AsyncTask;

import com.beltatra.app.IMClientApplication;
import com.beltatra.utils.HashUtils;

import java.io.File;

final class FileSendTask extends AsyncTask
{
  int count;
  File file;
  /**
   * Holds the file's MD5, not its contents. It stays null when the path is not a regular file or
   * hashing returns null, and then nothing is sent.
   */
  String fileContent;
  final ChatActivity activity;
  final String path;

  FileSendTask(ChatActivity activity, String path)
  {
    this.activity = activity;
    this.file = null;
    this.fileContent = null;
    this.path = path;
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    this.file = new File(this.path);
    if ((this.file != null) && (this.file.isFile()))
      this.fileContent = HashUtils.md5OfFile(this.path);
    return null;
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    if ((this.file != null) && (this.fileContent != null))
    {
      this.activity.getApplication();
      IMClientApplication.getNotifyManager().sendFileMessage(this.activity.chatType, this.activity.targetId, this.fileContent, this.file);
      ChatActivity.resetFileState(this.activity);
      ChatActivity.scrollToBottom(this.activity, true);
    }
    // Runs whether or not the file was sent, so the activity is notified on both outcomes.
    ChatActivity.afterFileLoaded(this.activity);
  }

  private Integer loadFileHash()
  {
    this.file = new File(this.path);
    if ((this.file != null) && (this.file.isFile()))
      this.fileContent = HashUtils.md5OfFile(this.path);
    return null;
  }

  private void sendLoadedFile()
  {
    if ((this.file != null) && (this.fileContent != null))
    {
      this.activity.getApplication();
      IMClientApplication.getNotifyManager().sendFileMessage(this.activity.chatType, this.activity.targetId, this.fileContent, this.file);
      ChatActivity.resetFileState(this.activity);
      ChatActivity.scrollToBottom(this.activity, true);
    }
    ChatActivity.afterFileLoaded(this.activity);
  }
}
