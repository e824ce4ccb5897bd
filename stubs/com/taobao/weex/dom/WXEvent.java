/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXEvent (plain stand-in of the engine): the
 * names of the events a page listens to on a node.
 */
package com.taobao.weex.dom;

import java.util.ArrayList;

public class WXEvent extends ArrayList<String> {
}
