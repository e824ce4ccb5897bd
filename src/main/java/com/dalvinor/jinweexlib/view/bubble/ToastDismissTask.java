package com.dalvinor.jinweexlib.view.bubble;

/**
 * Dismisses a bubble when run, unless another bubble has replaced it meanwhile.
 */
public final class ToastDismissTask implements Runnable {
  private final ToastManager manager;
  private final BubbleInfo bubbleInfo;

  public ToastDismissTask(ToastManager manager, BubbleInfo bubbleInfo) {
    this.manager = manager;
    this.bubbleInfo = bubbleInfo;
  }

  @Override
  public void run() {
    if (manager.current == bubbleInfo) {
      manager.dismiss();
    }
  }
}
