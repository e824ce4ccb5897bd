/*
 * Shows the discussion-group screen: a title bar whose only working action is back, and a group
 * fragment that receives the core service as it binds and unbinds. Both the title's back action
 * and the hardware back key finish with a slide-out-right exit, matching the slide-in-right
 * entrance set by start.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.PublicTitleFragment;

public class DiscussionsActivity extends BaseFragmentActivity
{
  /**
   * Set in onCreate from the layout; the service callbacks check it for null before using it.
   */
  private GroupFragment groupFragment;
  private PublicTitleFragment titleFragment;
  /**
   * Only onBack acts; every other title action has no effect on this screen.
   */
  private PublicTitleFragment.TitleActionListener titleListener = new PublicTitleFragment.TitleActionListener()
  {
    @Override
    public final void onSlidingMenuClick()
    {
    }

    @Override
    public final void onMoreClick()
    {
    }

    @Override
    public final void onSearchClick()
    {
    }

    @Override
    public final void onClose()
    {
    }

    @Override
    public final void onBack()
    {
      DiscussionsActivity.this.finishWithAnimation();
    }

    @Override
    public final void onTitleClick()
    {
    }

    @Override
    public final void onActionClick()
    {
    }
  };

  /**
   * The context is cast to Activity to set the entrance transition, so a non-Activity context
   * fails here.
   */
  public static void start(Context context)
  {
    context.startActivity(new Intent(context, DiscussionsActivity.class));
    ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  /**
   * No broadcasts are registered or handled, and the delayed-task hook does nothing.
   */
  @Override
  protected final void setupIntentFilter(IntentFilter filter)
  {
  }

  @Override
  protected final void handleBroadcast(Intent intent)
  {
  }

  @Override
  protected final void onDelayExpired()
  {
  }

  @Override
  public final void onServiceConnected()
  {
    super.onServiceConnected();
    // The bound service is forwarded only when both it and the group fragment exist.
    if ((this.coreService != null) && (this.groupFragment != null))
      this.groupFragment.onCoreServiceBound(this.coreService);
  }

  @Override
  public final void onServiceDisconnected()
  {
    super.onServiceDisconnected();
    if (this.groupFragment != null)
      this.groupFragment.onCoreServiceUnbound();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_discussions);
    // Both fragments come from the inflated layout, so setContentView must run first. The title is
    // shown without progress or action button.
    this.titleFragment = ((PublicTitleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title));
    this.titleFragment.hideProgress();
    this.titleFragment.setActionVisible(false);
    this.titleFragment.setTitle(getString(R.string.discussion_group));
    this.titleFragment.listener = this.titleListener;
    this.groupFragment = ((GroupFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_discussions));
  }

  /**
   * The key is consumed, so super.onKeyDown is reached only for keys other than back.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The key is consumed so the custom exit animation plays instead of the default one.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      finishWithAnimation();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Calling overridePendingTransition right after finish makes the exit use the slide-right pair.
   */
  private void finishWithAnimation()
  {
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }
}
