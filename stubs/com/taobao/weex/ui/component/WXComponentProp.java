/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.WXComponentProp (plain stand-in of the
 * engine): marks the setter of a component attribute or style.
 */
package com.taobao.weex.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WXComponentProp {
    String name();
}
