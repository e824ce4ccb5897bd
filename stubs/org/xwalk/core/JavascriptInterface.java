/*
 * Stand-in for Crosswalk's org.xwalk.core.JavascriptInterface (Crosswalk ships a native Chromium
 * runtime; the stand-in XWalkView hands on to android.webkit.WebView). Marks the bridge methods.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
