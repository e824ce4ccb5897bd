/*
 * Keeps a single shared list of splash entries, each either a text maxim with an author or a dated
 * image ad, and hands them out one at a time for display. fetchMottos downloads the list,
 * throttled by the time since the last successful fetch, then replaces the list, saves it and
 * preloads the next image. pickMotto filters the list against today's date, prefers entries ending
 * today, and rotates currentIndex. When it runs out of entries it flags a refresh and schedules
 * another fetch. The index lives in SharedPreferences and the list in a private serialized file,
 * so context and preferences must be set before saveState or pickMotto runs.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DateFormatter;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 座右铭类
 */

public final class MottoManager {

    /**
     * 单例
     */
    private static MottoManager instance = new MottoManager();
    /**
     * 上下文
     */
    public Context context;
    /**
     * 本地存储
     */
    public SharedPreferences preferences;
    /**
     * 广告类集合
     */
    public List<SplashAdInfo> mottos = new ArrayList<>();
    /**
     * 当前显示的广告索引
     */
    public int currentIndex = 0;
    /**
     * 最后显示的日期
     */
    public Date lastShowTime = null;
    /**
     * 本地存储文件名
     */
    private static final String STATE_MAXIMS_FILENAME = "maxims.bin";
    /**
     * 本地存储的key
     */
    private static final String MAXIM_STRINGS = "maximStrings";
    /**
     * 需要刷新标志
     */
    private boolean needsRefresh = false;
    /**
     * 最后获取日期
     */
    private Date lastFetchTime = null;

    /**
     * 构造方法
     */
    private MottoManager() {
    }

    /**
     * 获取单例
     */
    public static MottoManager getInstance() {
        // The instance is created eagerly when the class loads, so every caller shares the same
        // list, index and flags.
        return instance;
    }

    private Date getLastShowTime() {
        return lastShowTime;
    }

    /**
     * 去网络获取最新座右铭
     */
    public final void fetchMottos() {
        // A null lastFetchTime means no fetch has succeeded yet in this process, so the request is
        // always sent.
        if (lastFetchTime != null) {
            // The absolute value makes a clock set backwards still count as elapsed time.
            long diff = Math.abs(new Date().getTime() - lastFetchTime.getTime());
            if (needsRefresh) {
                // With a refresh pending, the wait is 1 hour if entries are held and 30 minutes if
                // none are; otherwise it is 6 hours. Example: refresh pending, 3 entries, last
                // fetch 40 minutes ago, so diff is 2400000, which is below 3600000, and the method
                // returns.
                if (diff < (this.mottos.size() > 0 ? 3600000 : 1800000)) {
                    return;
                }
            } else if (diff < 21600000) {
                return;
            }
        }

        HashMap<String, Object> params = new HashMap<>(2);
        params.put("Identity", ContactManager.getInstance().getIdentityString());
        ApiHelper.getInstance().sendRequest("/api/User/GetMottos", params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int code, JSONObject result) {
                if (success) {
                    // This is set before parsing, so even a response that fails to parse restarts
                    // the throttle window.
                    lastFetchTime = new Date();
                    try {
                        JSONArray mottos = result.getJSONArray("Mottos");
                        // An empty array keeps the old list, but the flag is still cleared, and
                        // the state is saved and the image preloaded below.
                        if (mottos.size() > 0) {
                            List<SplashAdInfo> parsed = new ArrayList<>();
                            for (int i = 0; i < mottos.size(); ++i) {
                                JSONObject motto = mottos.getJSONObject(i);
                                SplashAdInfo info = new SplashAdInfo();
                                // Only MottoType 2 builds an image entry; a missing key or any
                                // other value builds a text entry from Content and Author.
                                if (motto.containsKey("MottoType") && motto.getInteger("MottoType") == 2) {
                                    info.setImageMode(true);
                                    info.setImageFile(motto.getString("File"));
                                    // A Type of 0 marks the image as fullscreen; any other value
                                    // or a missing key does not.
                                    info.setFullscreenMode(motto.getIntValue("Type") == 0);
                                    if (motto.containsKey("Start")) {
                                        info.setStartDate(DateFormatter.parseDate(motto.getString("Start")));
                                    }
                                    if (motto.containsKey("End")) {
                                        info.setEndDate(DateFormatter.parseDate(motto.getString("End")));
                                    }
                                    if (motto.containsKey("Url")) {
                                        info.setLink(motto.getString("Url"));
                                    }
                                    if (motto.containsKey("WaitingTime")) {
                                        info.setDelaySeconds(motto.getInteger("WaitingTime"));
                                    }
                                } else {
                                    info.setImageMode(false);
                                    info.setMaxim(motto.getString("Content"));
                                    info.setFrom(motto.getString("Author"));
                                }
                                parsed.add(info);
                            }
                            // The list is swapped only after every element has parsed, so a
                            // JSONException partway through leaves the previous list in place.
                            MottoManager.this.mottos = parsed;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Flagging a refresh makes the next fetch wait only the shorter 1-hour or
                        // 30-minute period.
                        needsRefresh = true;
                        return true;
                    }
                    // Cleared after a complete parse, so the next fetch waits the full 6 hours.
                    needsRefresh = false;
                    saveState();
                    preloadImage();
                }

                return true;
            }
        });
    }

    /**
     * 预加载图片
     */
    public final void preloadImage() {
        // Passing false peeks at the current entry without advancing the index or updating
        // lastShowTime, but the call still saves state and may schedule a fetch.
        SplashAdInfo motto = pickMotto(false);
        // A download starts only for image entries whose file AppStorage does not already hold.
        if (motto != null && motto.isImageMode() && !AppStorage.getInstance().hasImage(motto.getImageFile())) {
            this.context.getApplicationContext();
            // The listener ignores the load result and supplies no bitmap, so nothing here uses
            // the image once it arrives.
            ImageDownloader.getInstance().display((IMClientApplication.getAppManager().resolvePath(motto.getImageFile())), motto.getImageFile(), null, true, new ImageDownloader.BitmapLoadListener() {
                @Override
                public void onLoaded(boolean succeeded, Bitmap image) {

                }
                @Override
                public Bitmap provideBitmap(String url) {
                    return null;
                }
            });
        }
    }

    /**
     * 下一个广告
     */
    private SplashAdInfo nextMotto() {
        // Passing true advances the rotation, records the show time and preloads the following
        // entry.
        return pickMotto(true);
    }

    /**
     * 挑选启动页广告
     */
    public final SplashAdInfo pickMotto(boolean preloaded) {

        // today becomes the start of the current day and now becomes 23:59:59. Milliseconds are
        // not cleared, so at 14:30:12.345 today is 00:00:00.345.
        Date today = new Date();
        Date now = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        now.setHours(23);
        now.setMinutes(59);
        now.setSeconds(59);
        boolean hasNotActivated = false;
        List<SplashAdInfo> specialMottos = new ArrayList<>();
        // The first pass looks only at entries that have both a start and an end date.
        for (SplashAdInfo motto : this.mottos) {
            if (motto.getEndDate() != null && motto.getStartDate() != null) {
                // This skips entries that start after today or that ended before today began.
                if (motto.getStartDate().after(now) || motto.getEndDate().before(today)) {
                    continue;
                }
                // An end date before the end of today means the motto ends today; these go to the
                // front, so they come out in reverse order.
                if (motto.getEndDate() != null && motto.getEndDate().before(now)) {
                    specialMottos.add(0, motto);
                    // Once an entry ending today is found, later entries that end after today are
                    // no longer added; earlier ones are removed in the next step.
                    hasNotActivated = true;
                } else {
                    if (!hasNotActivated) {
                        specialMottos.add(motto);
                    }
                }
            }
        }

        // 找出今天开启及过期的广告
        if (hasNotActivated) {
            // Walking backwards keeps the indices valid while removing entries that end after
            // today. Only entries ending today remain.
            for (int i = specialMottos.size() - 1; i >= 0; --i) {
                SplashAdInfo aMotto = specialMottos.get(i);
                if (aMotto.getEndDate() == null || aMotto.getEndDate().after(now)) {
                    specialMottos.remove(i);
                }
            }
        }

        // 没有则取当前有效的广告
        if (specialMottos.size() == 0) {
            // This is the fallback: any entry whose window covers today, with a missing start or
            // end treated as open, so undated text entries always qualify.
            for (SplashAdInfo motto : this.mottos) {
                if ((motto.getStartDate() == null || !motto.getStartDate().after(now))
                        && (motto.getEndDate() == null || !motto.getEndDate().before(today))) {
                    specialMottos.add(motto);
                }
            }
        }

        SplashAdInfo result;
        if (specialMottos.size() > 0) {
            // Example: with 3 candidates and currentIndex at 3, the index wraps to 0 and a refresh
            // is flagged, so each full cycle triggers a new fetch.
            if (currentIndex >= specialMottos.size()) {
                currentIndex = 0;
                needsRefresh = true;
            }

            result = specialMottos.get(currentIndex);
            if (preloaded) {
                // Only the advancing call moves the index, so the next call returns the following
                // candidate.
                ++currentIndex;
            }
        } else {
            result = null;
            // No candidate for today yields null and forces a refresh.
            needsRefresh = true;
        }

        if (preloaded) {
            lastShowTime = new Date();
        }
        // State is saved on every call, peeks included; this needs context and preferences already
        // set.
        saveState();

        if (preloaded) {
            // After advancing, this preloads the image of the entry that will be shown next.
            preloadImage();
        }

        // 督查是否刷新启动页
        if (needsRefresh) {
            // The fetch runs 500 ms later, and fetchMottos's own throttle may still skip it.
            new DelayedTask() {
                @Override
                protected void onDelayExpired() {
                    fetchMottos();
                }
            }.schedule(500);
        }

        return result;
    }

    /**
     * 获取座右铭集合
     */
    private
    @NonNull
    List<SplashAdInfo> getValidMottos() {

        // The date bounds are the same as in pickMotto, but the first pass below drops only
        // entries that start after today. Entries that ended before today therefore count with
        // those ending today and go to the front.
        Date today = new Date();
        Date now = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        now.setHours(23);
        now.setMinutes(59);
        now.setSeconds(59);

        boolean activatedToday = false;
        List<SplashAdInfo> todayMottos = new ArrayList<>();
        for (SplashAdInfo motto : this.mottos) {
            if (motto.getEndDate() != null && motto.getStartDate() != null) {
                if (motto.getStartDate().after(now)) {
                    continue;
                }
                if (motto.getEndDate() != null && motto.getEndDate().before(now)) {
                    todayMottos.add(0, motto);
                    activatedToday = true;
                } else {
                    if (!activatedToday) {
                        todayMottos.add(motto);
                    }
                }
            }
        }

        if (activatedToday) {
            for (int i = todayMottos.size() - 1; i >= 0; --i) {
                SplashAdInfo aMotto = todayMottos.get(i);
                if (aMotto.getEndDate() == null || aMotto.getEndDate().after(now)) {
                    todayMottos.remove(i);
                }
            }
        }

        if (todayMottos.size() == 0) {
            for (SplashAdInfo motto : this.mottos) {
                if ((motto.getStartDate() == null || !motto.getStartDate().after(now))
                        && (motto.getEndDate() == null || !motto.getEndDate().before(today))) {
                    todayMottos.add(motto);
                }
            }
        }

        return todayMottos;
    }

    /**
     * 初始化
     */
    private void initialize(Context context) {
        // Only the first call stores its context and loads state; later calls ignore their
        // argument.
        if (this.context == null) {
            this.context = context;
            preferences = this.context.getSharedPreferences(MAXIM_STRINGS, Context.MODE_PRIVATE);
            // The saved index is restored, while lastShowTime starts at the epoch (0 ms) instead
            // of the stored lastGetMaximDate.
            currentIndex = preferences.getInt("lastShowIndex", 0);
            long last = 0;
            lastShowTime = new Date(last);

            try {
                // The scoped name keeps a separate list file for each login server.
                FileInputStream fis = context.openFileInput(getScopedFileName(STATE_MAXIMS_FILENAME));
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // Any failure, including a missing file, is only printed and leaves the
                    // current list unchanged.
                    this.mottos = (List<SplashAdInfo>) ois.readObject();
                } finally {
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 获取文件作用域名称
     */
    public final String getScopedFileName(String filename) {
        // The name is the MD5 of the login server URL, an underscore and the file name.
        return HashUtils.md5String(AppConfig.getLoginServerUrl(context) + "_" + filename);
    }

    /**
     * 加载
     */
    private void loadState() {
        // This repeats the restore done in initialize but does not set context, so context and
        // preferences must already be set.
        currentIndex = this.preferences.getInt("lastShowIndex", 0);
        long last = 0;
        lastShowTime = new Date(last);
        try {
            FileInputStream fis = context.openFileInput(getScopedFileName(STATE_MAXIMS_FILENAME));
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                this.mottos = (List<SplashAdInfo>) ois.readObject();
            } finally {
                fis.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 保存所有座右铭
     */
    public final void saveState() {
        // The edits are committed at the end even if the file write fails, so the index is saved
        // either way.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastShowIndex", currentIndex);
        if (lastShowTime != null) {
            editor.putLong("lastGetMaximDate", lastShowTime.getTime());
        }
        try {
            FileOutputStream fos = context.openFileOutput(getScopedFileName(STATE_MAXIMS_FILENAME), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Serializing needs every SplashAdInfo to be Serializable; if one is not, the
                // exception is caught and printed and the old file contents may be lost.
                oos.writeObject(this.mottos);
                oos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        editor.commit();
    }

    /**
     * 清楚所有座右铭
     */
    private void clear() {
        // The list is emptied in place and then saved, so the stored file also becomes empty.
        mottos.clear();
        saveState();
    }
}
