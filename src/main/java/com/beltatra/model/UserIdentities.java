/*
 * Holds a user's list of integer identity codes, read from a JSON array and checked by value with
 * containsIdentity.
 */
package com.beltatra.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class UserIdentities implements Serializable {
    private static final long serialVersionUID = 1L;

    public static int IDENTITY_TEACHER = 1;
    public static int IDENTITY_PARENT = 2;
    public static int IDENTITY_STUDENT = 3;

    private List<Integer> identities;

    public UserIdentities() {
    }

    /**
     * Created on first use, so callers never get null.
     */
    public final List<Integer> getIdentities() {
        if (identities == null) {
            identities = new ArrayList<Integer>();
        }
        return identities;
    }

    /**
     * Each element is read as an int; an element that raises JSONException is skipped and the rest
     * still load.
     */
    public UserIdentities(JSONArray objs) {
        identities = new ArrayList<Integer>(objs.size());
        for(int i = 0; i < objs.size(); i++) {
            try {
                identities.add(objs.getIntValue(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the list was never created, without creating it; identityId is boxed to
     * Integer, so contains compares by value.
     */
    public final boolean containsIdentity(int identityId) {
        return this.identities != null && this.identities.contains(identityId);
    }
}
