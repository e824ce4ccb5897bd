/*
 * Stand-in for the Weex SDK's com.taobao.weex.annotation.JSMethod (plain stand-in of the engine):
 * marks a module method a page may call; uiThread methods run on the main thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
