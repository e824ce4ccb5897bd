/*
 * Stand-in for the old WeChat SDK's request base (com.tencent.mm.sdk.modelmsg): a transaction id.
 */
package com.tencent.mm.sdk.modelmsg;

public abstract class BaseReq {
    public String transaction;
}
