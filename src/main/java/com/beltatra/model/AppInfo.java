package com.beltatra.model;

import com.alibaba.fastjson.JSON;
import com.beltatra.net.LoginSession;
import com.beltatra.util.PinyinUtils;
import com.beltatra.util.ZipUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An app (or subscription account) as GetApps lists it: {ID, Name, Title, IconVer, AppType,
 * SystemType, Encrypted, Config}. Config is a JSON text read as {@link Config}. An app with a
 * package keeps it unpacked in AppStorage's app directory; icon and package are files of the
 * file store under "apps/{id}/".
 */
public class AppInfo implements Serializable {

    /**
     * The numbers are the AppType values of the server.
     */
    public enum AppType {
        WEB(0), WEEX(1), SCAN(2), MOMENTS(3), SECTION(4);

        private final int value;

        AppType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static AppType valueOf(int value) {
            for (AppType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return WEB;
        }
    }

    public enum SystemType {
        USER(0), SYSTEM(1);

        private final int value;

        SystemType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static SystemType valueOf(int value) {
            return value == 1 ? SYSTEM : USER;
        }
    }

    /**
     * Whether the app opens a page (URL) or a chat with the app (NONE).
     */
    public enum UrlType {
        NONE, URL
    }

    /**
     * A button of the app's chat menu; one with subMenus opens them instead.
     */
    public static class AppMenu {
        public String name;
        public String url;
        public String key;
        public List<AppMenu> subMenus;
    }

    /**
     * An entry the app adds to the main screen's "+" menu.
     */
    public static class AddMenu {
        public String title;
        public String url;
    }

    public static class Config {
        public boolean visible = true;
        public boolean showInList = true;
        public boolean searchable = true;
        public boolean circleIcon = true;
        public boolean hideInputMode;
        public boolean momentsEnabled;
        public UrlType urlType = UrlType.NONE;
        public String backgroundColor = "#ffffff";
        public List<AppMenu> appMenus = new ArrayList<AppMenu>();
        public AddMenu addMenu;
    }

    private long id;
    private String name = "";
    private String title = "";
    private long iconVersion;
    private AppType appType = AppType.WEB;
    private SystemType systemType = SystemType.USER;
    private boolean encrypted;
    private String config;
    private transient Config appConfig;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamePinYin() {
        return PinyinUtils.toPinyin(name);
    }

    public String getNamePY() {
        return PinyinUtils.toPinyinInitials(name);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getIconVersion() {
        return iconVersion;
    }

    public void setIconVersion(long iconVersion) {
        this.iconVersion = iconVersion;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public SystemType getSystemType() {
        return systemType;
    }

    public void setSystemType(SystemType systemType) {
        this.systemType = systemType;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
        this.appConfig = null;
    }

    /**
     * The Config text read once; an empty one gives the defaults.
     */
    public Config getAppConfig() {
        if (appConfig == null) {
            Config parsed = config == null || config.length() == 0 ? null : JSON.parseObject(config, Config.class);
            appConfig = parsed != null ? parsed : new Config();
        }
        return appConfig;
    }

    /**
     * The key the icon is cached under; a new icon version gives a new key.
     */
    public String getPhoto() {
        return "app_" + id + "_" + iconVersion;
    }

    /**
     * "" while the app has no icon of its own.
     */
    public String getPhotoURL() {
        return iconVersion > 0 ? LoginSession.getInstance().buildPhotoUrl("apps/" + id + "/icon_" + iconVersion) : "";
    }

    public String getZipUrl() {
        return LoginSession.getInstance().buildPhotoUrl("apps/" + id + "/package.zip");
    }

    public String getRootURL() {
        return "file://" + AppStorage.getInstance().getAppDir(id);
    }

    public String getDefaultURL() {
        return getRootURL() + "/index.html";
    }

    /**
     * Whether the package is unpacked.
     */
    public boolean isReady() {
        String[] files = new File(AppStorage.getInstance().getAppDir(id)).list();
        return files != null && files.length > 0;
    }

    /**
     * Fetches the package (from the listener's URL, or getZipUrl with up to 3 tries when there is
     * no listener) and unpacks it in place of the old one before reporting success.
     */
    public void downloadZip(final Downloader.DownloadListener listener) {
        Downloader.getInstance().download("app", "app_" + id + ".zip", Downloader.DownloadType.FILE, new Downloader.DownloadListener() {
            @Override
            public String getUrl() {
                return listener != null ? listener.getUrl() : getZipUrl();
            }

            @Override
            public void onProgress(long percent) {
                if (listener != null) {
                    listener.onProgress(percent);
                }
            }

            @Override
            public void onSuccess() {
                File zip = Downloader.getDownloadFile("app_" + id + ".zip", Downloader.DownloadType.FILE);
                String dir = AppStorage.getInstance().getAppDir(id);
                try {
                    FileUtils.deletePath(dir, false);
                    ZipUtils.unzip(new FileInputStream(zip), dir);
                } catch (IOException e) {
                    Logger2.logError("AppInfo", e.toString());
                    FileUtils.deletePath(dir, false);
                    zip.delete();
                    if (listener != null) {
                        listener.onFailure(1);
                    }
                    return;
                }
                zip.delete();
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public boolean onFailure(int failures) {
                return listener != null ? listener.onFailure(failures) : failures >= 3;
            }
        });
    }

    /**
     * Apps are the same app when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AppInfo && ((AppInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
