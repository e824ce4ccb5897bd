/*
 * Part of the plain stand-in for the Baidu navigation SDK (its navigation runs in the Baidu Map app):
 * the app is never there, and the web route is handed to a map app of the device through a geo:
 * link, when the device has one.
 */
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapNavigation {

    public static void openBaiduMapNavi(NaviParaOption option, Context context)
            throws BaiduMapAppNotSupportNaviException {
        throw new BaiduMapAppNotSupportNaviException();
    }

    public static void openWebBaiduMapNavi(NaviParaOption option, Context context) {
        String point = option.endPoint.latitude + "," + option.endPoint.longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point
                + "(" + Uri.encode(option.endName == null ? "" : option.endName) + ")"));
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
    }
}
