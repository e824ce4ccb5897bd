/*
 * Contract for components whose state is checked, loaded and saved with SharedPreferences and a
 * Context.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;

public abstract interface StatePersistence
{
  public abstract boolean isReady(SharedPreferences prefs, Context context);

  public abstract boolean load(SharedPreferences prefs, Context context);

  public abstract boolean save(SharedPreferences prefs, Context context);
}
