/*
 * String constants for permission names, grouped in a nested holder class so callers need not
 * repeat the literals.
 */
package com.beltatra.activity;

public final class Permissions {

    public static final class PermissionNames {
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
        public static final String MIPUSH_RECEIVE = "kxh.vstyle.cn.permission.MIPUSH_RECEIVE";
    }

}
