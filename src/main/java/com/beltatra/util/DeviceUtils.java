/*
 * Static helpers that read this app's package data and manifest meta-data, detect vendor ROMs,
 * read CPU details from /proc/cpuinfo and sysfs, and find a non-loopback IP address. The cache and
 * pool sizing helpers put the VM heap limit, in megabytes, into fixed tiers. The CPU helpers share
 * one path: getCpuInfo reads the first kilobyte of /proc/cpuinfo, parseCpuInfo turns that text
 * into a CpuInfo with bit flags, and getArchName and getFeatureName map those flags back to names.
 * getCpuArch instead matches substrings directly in readCpuInfo's text. The class holds only
 * constants, so each call re-reads its source.
 */
package com.beltatra.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Utility class used for retrieving some information about
 * a phone device.
 */
public final class DeviceUtils {

    // keys of build.prop
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    /**
     * Together with the storage key above, these form the three build properties; isMiui treats
     * the device as MIUI if any one of them is found.
     */
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";

    // 华为手机 MANUFACTURER
    public static final String HUAWEI = "HUAWEI";

    /**
     * Returns the label of the current application, through
     * the application package manager.
     * @param context The current context.
     * @return the application's label.
     */
    public static String getAppName(Context context) {
        // Looks up the ApplicationInfo of the running package with no extra flags, so the package
        // manager can resolve its display label.
        PackageManager pm = null;
        ApplicationInfo ai = null;
        try {
            pm = context.getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        final String appName = (String) pm.getApplicationLabel(ai);

        return appName;
    }

    /**
     * Compute proper memory cache size.
     * @return memory cache size.
     */
    private static int getMemoryCacheSize() {

        // Heap limit in whole megabytes by integer division; for example, 268435456 bytes gives
        // 256.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        int result = 100;

        // Each branch overwrites the initial 100. The tiers are: up to 16 MB gives 50, 32 gives
        // 100, 64 gives 200, 128 gives 400, 192 gives 600, 256 gives 800, 384 gives 1200, and
        // anything larger gives 1600. A 256 MB heap therefore returns 800.
        if (maxMemory <= 16L) {
            result = 50;
        } else if (maxMemory <= 32) {
            result = 100;
        } else if (maxMemory <= 64) {
            result = 200;
        } else if (maxMemory <= 128) {
            result = 400;
        } else if (maxMemory <= 192) {
            result = 600;
        } else if (maxMemory <= 256) {
            result = 800;
        } else if (maxMemory <= 384) {
            result = 1200;
        } else {
            result = 1600;
        }

        return result;
    }

    /**
     * Compute proper bitmap pool size.
     * @return bitmap pool size.
     */
    private static int getBitmapPoolSize() {

        // Uses the same heap tiers as getMemoryCacheSize, but the value doubles at each tier from
        // 100 up to 12800. A 128 MB heap gives 800, and a 512 MB heap gives 12800.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        int result = 100;

        if (maxMemory <= 16L) {
            result = 100;
        } else if (maxMemory <= 32) {
            result = 200;
        } else if (maxMemory <= 64) {
            result = 400;
        } else if (maxMemory <= 128) {
            result = 800;
        } else if (maxMemory <= 192) {
            result = 1600;
        } else if (maxMemory <= 256) {
            result = 3200;
        } else if (maxMemory <= 384) {
            result = 6400;
        } else {
            result = 12800;
        }

        return result;
    }

    /**
     * Get meta data from AndroidManifest.xml.
     * @param context The application's context.
     * @param key The key of meta data.
     * @return The corresponding value of the key.
     */
    public static String getMetaDataString(Context context, String key) {

        // Starts as an empty string, so a failed package lookup returns "" rather than null.
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing or non-string key both end up as "".
            value = appInfo.metaData == null ? null : appInfo.metaData.getString(key);
            if (value == null) {
                value = "";
            }

            // Removes every "NO_" anywhere in the value, not only a prefix. "NO_1234" becomes
            // "1234", and "A_NO_B" becomes "A_B".
            value = value.replace("NO_", "");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Get meta data from AndroidManifest.xml.
     * @param context The application's context.
     * @param key The key of meta data.
     * @return The corresponding value of the key.
     */
    private static long getMetaDataLong(Context context, String key) {

        // Stays 0 if the package lookup fails; Bundle.getLong also returns 0 when the key is
        // absent or not a long.
        long value = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getLong(key);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Get meta data from AndroidManifest.xml.
     * @param context The application's context.
     * @param key The key of meta data.
     * @return The corresponding value of the key.
     */
    public static boolean getMetaDataBoolean(Context context, String key) {

        // Stays false if the package lookup fails; Bundle.getBoolean also returns false when the
        // key is absent or not a boolean.
        boolean value = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getBoolean(key);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * 判断小米 MIUI 操作系统
     * @return true or false
     */
    private static boolean isMiui() {
        // Stays false if reading the properties throws an IOException; it becomes true when any of
        // the three MIUI keys returns non-null.
        boolean result = false;

        try {
            BuildProp buildProp = new BuildProp();
            if (buildProp.findProperty(KEY_MIUI_VERSION_CODE) != null
                    || buildProp.findProperty(KEY_MIUI_VERSION_NAME) != null
                    || buildProp.findProperty(KEY_MIUI_INTERNAL_STORAGE) != null) {
                result = true;
            }
        } catch (IOException e) {
            // Swallowing for now
        }

        return result;
    }

    /**
     * 判断华为 EMUI 操作系统
     * @return true or false
     */
    public static boolean isHuawei(Context context) {
        // Checks first for the installed launcher package: when it is absent, getPackageInfo
        // throws NameNotFoundException, the broad catch takes it, and the build-field checks below
        // run instead.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.huawei.android.launcher", 0);
            if (info.versionCode > 0) {
                return true;
            } else if (info.packageName.equalsIgnoreCase("com.huawei.android.launcher")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 手机厂商
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        if (manufacturer.contains(DeviceUtils.HUAWEI)) {
            return true;
        }
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
        if (model.contains(DeviceUtils.HUAWEI)) {
            return true;
        }
        String brand = Build.BRAND == null ? "" : Build.BRAND.toUpperCase();
        if (brand.contains(DeviceUtils.HUAWEI)) {
            return true;
        }
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toUpperCase();
        if (fingerprint.contains(DeviceUtils.HUAWEI)) {
            return true;
        }
        String id = Build.ID == null ? "" : Build.ID.toUpperCase();
        if (id.contains(DeviceUtils.HUAWEI)) {
            return true;
        }

        return false;
    }

    /**
     * Returns whether a given permission is granted to
     * the current application package.
     * @param context The application's context.
     * @param permission The permission to be checked (complete value).
     * @return If the permission is granted.
     */
    private static boolean hasPermission(Context context, String permission) {

        // Checks the permission against this app's own package name. hasAudioPermission below uses
        // the calling-or-self process identity instead.
        PackageManager manager = context.getPackageManager();
        return manager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 是否有录音权限
     */
    private static boolean hasAudioPermission(Context context) {
        // checkCallingOrSelfPermission also counts as granted when the current IPC caller holds
        // the permission, not only this process.
        return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Read CPU information from "/proc/cpuinfo" file.
     * @return The CPU information text, "Intel" on x86 devices. (Returns an empty string in error occur.)
     */
    private static String readCpuInfo() {
        String info;
        // An x86 ABI skips the file entirely and yields "Intel", which getCpuArch then maps to
        // "x86".
        if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
            info = "Intel";
        } else {
            try {
                // Makes a single read of at most 1024 bytes, so anything later in /proc/cpuinfo is
                // never examined.
                byte[] buffer = new byte[1024];
                RandomAccessFile raf = new RandomAccessFile("/proc/cpuinfo", "r");
                try {
                    raf.read(buffer);
                } finally {
                    raf.close();
                }
                info = new String(buffer);
                // Buffer bytes that were not filled stay zero, so the text is cut at the first
                // NUL. A 600-byte read drops the 424 trailing zeros.
                int index = info.indexOf(0);
                if (index != -1) {
                    info = info.substring(0, index);
                }
            } catch (IOException e) {
                // On a read failure the result is "", which getCpuArch turns into "unknown".
                info = "";
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Returns the name of current cpu and its features.
     * @return The name of current cpu.
     */
    private static String getCpuArch() {

        // The architecture is the first match in the order ARMv5, ARMv6, ARMv7, Intel; with no
        // match, "unknown" is returned without a feature suffix.
        String info = readCpuInfo();
        String result = "unknown";
        String subset;

        if (info.contains("ARMv5")) {
            subset = "armv5";
            result = subset;
        } else if (info.contains("ARMv6")) {
            subset = "armv6";
            result = subset;
        } else if (info.contains("ARMv7")) {
            subset = "armv7";
            result = subset;
        } else if (info.contains("Intel")) {
            subset = "x86";
            result = subset;
        } else {
            return result;
        }

        // The suffix takes the first feature found in the order neon, vfpv3, " vfp". Text with
        // "ARMv7" and "neon" gives "armv7_neon"; ARMv6 text containing only " vfp" gives
        // "armv6_vfp".
        if (info.contains("neon")) {
            result += "_neon";
        } else if (info.contains("vfpv3")) {
            result += "_vfpv3";
        } else if (info.contains(" vfp")) {
            result += "_vfp";
        } else {
            result += "_none";
        }

        return result;
    }

    /**
     * This class stores various information about the CPU.
     */
    public static final class CpuInfo {

        /**
         * The feature values 1, 16 and 256 are separate bits, so parseCpuInfo can OR several into
         * features. The type constants reuse the same bits, but archType only ever holds one of
         * them.
         */
        public static final int CPU_FEATURE_UNKNOWS = 0;
        public static final int CPU_FEATURE_VFP = 1;
        public static final int CPU_FEATURE_VFPV3 = 16;
        public static final int CPU_FEATURE_NEON = 256;

        public static final int CPU_TYPE_UNKNOWN = 0;
        public static final int CPU_TYPE_ARMV5TE = 1;
        public static final int CPU_TYPE_ARMV6 = 16;
        public static final int CPU_TYPE_ARMV7 = 256;

        public long maxFrequency;
        public double bogoMips;
        public int archType;
        public int features;
        public int variant;
    }

    /**
     * Read information present in the "/proc/cpuinfo" file.
     * @return An instance of CpuInfo class.
     */
    private static CpuInfo getCpuInfo() {

        // Same single 1024-byte read and NUL trimming as readCpuInfo, but without the x86
        // shortcut, so x86 devices are parsed from the file text.
        String info;
        try {
            byte[] buffer = new byte[1024];
            RandomAccessFile raf = new RandomAccessFile("/proc/cpuinfo", "r");
            try {
                raf.read(buffer);
            } finally {
                raf.close();
            }
            info = new String(buffer);

            int index = info.indexOf(0);
            if (index != -1) {
                info = info.substring(0, index);
            }
        } catch (IOException e) {
            info = "";
            e.printStackTrace();
        }

        CpuInfo cpuInfo = parseCpuInfo(info);
        // parseCpuInfo returns null only for empty text. A failed read therefore still yields a
        // CpuInfo with variant 1 and every other field 0.
        if (cpuInfo == null) {
            cpuInfo = new CpuInfo();
            cpuInfo.variant = 1;
        }
        // Filled whether or not parsing succeeded; it is 0 when the sysfs file cannot be read.
        cpuInfo.maxFrequency = readMaxCpuFreq();

        return cpuInfo;
    }

    /**
     * Linux cpufreq file holding the maximum frequency of the first core as a single integer line.
     */
    private static final String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static int readMaxCpuFreq() {

        int result = 0;
        FileReader fr = null;
        BufferedReader localBufferedReader = null;
        try {
            fr = new FileReader(kCpuInfoMaxFreqFilePath);
            localBufferedReader = new BufferedReader(fr);
            // Only the first line is parsed; trim removes the trailing newline before parseInt.
            String content = localBufferedReader.readLine();

            if (content != null) {
                result = Integer.parseInt(content.trim());
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Parse information present in the "/proc/cpuinfo" file.
     * @param cpuinfo String read form "/proc/cpuinfo" file.
     * @return An instance of CpuInfo class.
     */
    private static CpuInfo parseCpuInfo(String cpuinfo) {

        CpuInfo result = null;
        // Null or empty text returns null, so getCpuInfo can substitute its own default instance.
        if (cpuinfo == null || "".equals(cpuinfo)) {
            return null;
        }

        result = new CpuInfo();
        result.archType = CpuInfo.CPU_TYPE_UNKNOWN;
        result.features = CpuInfo.CPU_FEATURE_UNKNOWS;
        result.variant = 1;
        result.bogoMips = 0;

        // archType takes only the first matching version, so text containing both ARMv6 and ARMv7
        // is recorded as ARMv6.
        if (cpuinfo.contains("ARMv5")) {
            result.archType = CpuInfo.CPU_TYPE_ARMV5TE;
        } else if (cpuinfo.contains("ARMv6")) {
            result.archType = CpuInfo.CPU_TYPE_ARMV6;
        } else if (cpuinfo.contains("ARMv7")) {
            result.archType = CpuInfo.CPU_TYPE_ARMV7;
        }
        // Features accumulate as bits. Text containing "neon", "vfpv3" and " vfp" gives 256 | 16 |
        // 1 = 273.
        if (cpuinfo.contains("neon")) {
            result.features |= CpuInfo.CPU_FEATURE_NEON;
        }
        if (cpuinfo.contains("vfpv3")) {
            result.features |= CpuInfo.CPU_FEATURE_VFPV3;
        }
        if (cpuinfo.contains(" vfp")) {
            result.features |= CpuInfo.CPU_FEATURE_VFP;
        }

        String[] lines = cpuinfo.split("\n");

        for (String line : lines) {
            // The value after ": " goes through Integer.decode, so "0x3" gives 3. Zero or
            // unparsable text becomes 1, so a parsed variant is never 0, and the last matching
            // line wins on multi-core text.
            if (line.contains("CPU variant")) {
                int pos = line.indexOf(": ");

                if (pos >= 0) {
                    String val = line.substring(pos + 2);
                    try {
                        result.variant = Integer.decode(val);
                        result.variant = (result.variant == 0) ? 1 : result.variant;
                    } catch (NumberFormatException nfe) {
                        result.variant = 1;
                    }
                }
            } else if (line.contains("BogoMIPS")) {
                int pos = line.indexOf(": ");
                if (pos >= 0) {
                    String val = line.substring(pos + 2);
                }
            }
        }

        return result;
    }

    private static String getArchName() {

        // Each call re-reads /proc/cpuinfo and the sysfs frequency file through getCpuInfo.
        CpuInfo cpuinfo = getCpuInfo();
        int archType = cpuinfo.archType;
        String result = "unknown";

        // Because archType holds a single value, these mask tests act as equality checks;
        // CPU_TYPE_UNKNOWN (0) matches none and gives "unknown".
        if ((archType & CpuInfo.CPU_TYPE_ARMV5TE) == CpuInfo.CPU_TYPE_ARMV5TE) {
            result = "armv5";
        } else if ((archType & CpuInfo.CPU_TYPE_ARMV6) == CpuInfo.CPU_TYPE_ARMV6) {
            result = "armv6";
        } else if ((archType & CpuInfo.CPU_TYPE_ARMV7) == CpuInfo.CPU_TYPE_ARMV7) {
            result = "armv7";
        }

        return result;
    }

    private static String getFeatureName() {

        CpuInfo cpuinfo = getCpuInfo();
        int features = cpuinfo.features;
        String result = "unknown";

        // Tested in the order neon, vfp, vfpv3. Features 273 give "neon", and features 17 (vfpv3
        // plus vfp) give "vfp".
        if ((features & CpuInfo.CPU_FEATURE_NEON) == CpuInfo.CPU_FEATURE_NEON) {
            result = "neon";
        } else if ((features & CpuInfo.CPU_FEATURE_VFP) == CpuInfo.CPU_FEATURE_VFP) {
            result = "vfp";
        } else if ((features & CpuInfo.CPU_FEATURE_VFPV3) == CpuInfo.CPU_FEATURE_VFPV3) {
            result = "vfpv3";
        }

        return result;
    }

    private static String getLocalIpAddress() {
        // Walks every interface and every address; each non-loopback address, IPv4 or IPv6,
        // overwrites localIp, so the last one in enumeration order wins. Returns null when none is
        // found or on SocketException.
        String localIp = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIp = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return localIp;
    }

}
