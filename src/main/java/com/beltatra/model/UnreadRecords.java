package com.beltatra.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The mentions ("At") of a message: one {"u": user id, "p": index of the '@' in the text,
 * "l": length of the mention} per mentioned user. User id 0 mentions everybody.
 */
public class UnreadRecords {

    public static class UnreadRecord {
        public long userId;
        public int position;
        public int count;
    }

    public JSONArray records = new JSONArray();

    /**
     * Null or empty text leaves no records.
     */
    public void loadFromJson(String json) {
        JSONArray array = JSON.parseArray(json);
        records = array != null ? array : new JSONArray();
    }

    public boolean containsUser(long userId) {
        for (int i = 0; i < records.size(); i++) {
            if (records.getJSONObject(i).getLongValue("u") == userId) {
                return true;
            }
        }
        return false;
    }

    public List<UnreadRecord> getUnreadRecords() {
        List<UnreadRecord> list = new ArrayList<UnreadRecord>();
        for (int i = 0; i < records.size(); i++) {
            JSONObject json = records.getJSONObject(i);
            UnreadRecord record = new UnreadRecord();
            record.userId = json.getLongValue("u");
            record.position = json.getIntValue("p");
            record.count = json.getIntValue("l");
            list.add(record);
        }
        return list;
    }
}
