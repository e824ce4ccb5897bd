/*
 * Decides for each page URL whether a JavaScript bundle cached on disk can be used or must be
 * downloaded. buildEntry maps a URL to a bundle path and a version path under the app's files
 * directory and reads the stored version. load compares that version with the expected one under
 * the write lock, then either answers at once with a file URL or queues a BundleDownloadTask on a
 * three-thread pool. Download results are delivered through handler on the thread that constructed
 * the cache. The constructor may also replace the process-wide HTTPS socket factory and hostname
 * verifier with wrappers around the platform defaults.
 */
package com.dalvinor.jinweexlib.cache;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.momentslibrary.utils.Md5Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 页面js bundle 缓存服务
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess", "unused"})
public final class PageCache {

    @SuppressWarnings({"WeakerAccess", "unused"})
    public interface Callback {
        void onSuccess(String loadUrl);

        void onFailure();
    }

    // When false, load hands every URL straight back to the callback unchanged.
    public boolean cacheEnabled = true;

    private Context context;

    {
        // Both locks come from one ReentrantReadWriteLock; cache checks in load and file swaps in
        // BundleDownloadTask take the write lock.
        final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
        readLock = rwl.readLock();
        writeLock = rwl.writeLock();
    }

    public static PageCache instance;

    private final Lock readLock;
    public final Lock writeLock;
    // Handler() binds to the Looper of the constructing thread, so the cache must be created on a
    // thread that has a Looper, and all download callbacks run there.
    Handler handler = new Handler();
    // At most three bundles download at once; further tasks wait in the pool's queue.
    public ExecutorService executor = Executors.newFixedThreadPool(3);

    private static void init(Application app, boolean enabled) {
        instance = new PageCache(app.getApplicationContext(), enabled);
    }

    private static PageCache getInstance() {
        return instance;
    }

    public void load(String url, Callback callback) {
        // Local file URLs, with either case of the scheme, and a disabled cache skip caching
        // entirely and reach the callback synchronously.
        if (url.startsWith("file:/") || url.startsWith("FILE:/") || !cacheEnabled) {
            callback.onSuccess(url);
            return;
        }

        final CacheEntry entry = buildEntry(url);
        writeLock.lock();
        try {
            // A hit answers synchronously on the caller's thread; only misses go to the executor
            // and answer later on the handler thread.
            if (entry.isUpToDate()) {
                callback.onSuccess("file:///" + entry.filePath);
                return;
            }
        } finally {
            writeLock.unlock();
        }

        // Launch asynchronous task : download bundle
        BundleDownloadTask asyncTask = new BundleDownloadTask(PageCache.this, entry, url, callback);

        executor.execute(asyncTask);
    }

    private static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            try {
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
            } finally {
                input.close();
                output.flush();
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PageCache(Context context, boolean cacheEnable) {
        this.cacheEnabled = cacheEnable;
        this.context = context;
        // When the SDK engine reports the certificate setting as not valid, default HTTPS handling
        // changes for every later HttpsURLConnection in the process. Any failure, including a
        // missing X509 trust manager, is printed and the defaults are left as they were.
        if (!JINWeexSDKEngine.isValidSecureCertificate()) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                // The new AllowAllHostnameVerifier is created before the setter runs, so its
                // delegate is the previous default verifier and not the verifier itself.
                HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Passes every check to the first X509TrustManager produced by the default
    // TrustManagerFactory.
    private final class TrustAllManager implements X509TrustManager {
        private final X509TrustManager delegate;

        TrustAllManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                throw new KeyStoreException("No X509TrustManager available");
            }
            delegate = found;
        }

        public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        public final X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

    }

    private final class AllowAllHostnameVerifier implements HostnameVerifier {
        /**
         * Captured when the wrapper is created, so it holds whatever verifier was the default at
         * that moment.
         */
        private final HostnameVerifier delegate = HttpsURLConnection.getDefaultHostnameVerifier();

        public final boolean verify(String host, SSLSession session) {
            return delegate.verify(host, session);
        }

    }

    // Describes one URL's cache slot; buildEntry creates a fresh one on every load, so entries are
    // not shared.
    public final class CacheEntry {
        public String filePath;
        String versionPath;
        public String version;
        public String storedVersion;

        CacheEntry() {
        }

        private boolean isUpToDate() {
            // An entry counts as current only when a stored version was read, the bundle file
            // exists and the stored version equals the expected one; an empty stored version
            // always leads to a download.
            return !TextUtils.isEmpty(storedVersion) && new File(filePath).exists() ? storedVersion.equals(version) : false;
        }
    }

    public CacheEntry buildEntry(String url) {
        Uri source = Uri.parse(url);
        String specPath = source.getPath();
        String authority = source.getAuthority();

        String md5Path = Md5Util.md5(authority + specPath);
        String version = Md5Util.md5(url);

        // mkdir creates only one level, so the WeexPages directory must exist before the
        // per-authority subdirectory is made inside it.
        String dirPath = context.getFilesDir().getPath() + "/WeexPages";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        dirPath = dirPath + "/" + Md5Util.md5(authority);
        dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        final String filePath = dirPath + "/" + md5Path + ".file";
        String versionPath = dirPath + "/" + md5Path + ".version";

        CacheEntry entry = new CacheEntry();
        entry.filePath = filePath;
        entry.versionPath = versionPath;
        entry.version = version;
        entry.storedVersion = "";

        // Get stored version
        File versionFile = new File(versionPath);
        if (versionFile.exists()) {
            try {
                InputStream fis = new FileInputStream(versionFile);
                try {
                    InputStreamReader isr = new InputStreamReader(fis);
                    // Only the first line is read; if the file has no line, storedVersion keeps
                    // its initial empty value and isUpToDate returns false.
                    String storedVersion = new BufferedReader(isr).readLine();
                    if (storedVersion != null) {
                        entry.storedVersion = storedVersion;
                    }
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                // do nothing
            } catch (IOException e) {
                // do nothing
            }
        }
        return entry;
    }
}
