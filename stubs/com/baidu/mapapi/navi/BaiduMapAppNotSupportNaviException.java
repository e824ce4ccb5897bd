/*
 * Part of the plain stand-in for the Baidu navigation SDK (its navigation runs in the Baidu Map app):
 * thrown since the Baidu Map app is not on the device.
 */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {
}
