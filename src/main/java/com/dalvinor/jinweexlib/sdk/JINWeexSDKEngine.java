/*
 * Configures and starts the Weex runtime for the application, and holds the app-wide settings that
 * the rest of the library reads through static getters. initialize builds one OkHttp client with a
 * 10 MB disk cache and 10-second timeouts, and hands it to Fresco as the image pipeline's network
 * layer. It then creates the shared PageCache and, in debug mode, points Weex at a remote debug
 * proxy. Next it starts WXSDKEngine with custom image, URI, web socket and HTTP adapters. Only
 * after that does it register the library's components and modules under tag and module names. The
 * remaining static methods send broadcasts to Weex views, create WeexView instances and store
 * appearance values such as colors, title height and navigation bar style.
 */
package com.dalvinor.jinweexlib.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.dalvinor.jinweexlib.adapter.FrescoImageAdapter;
import com.dalvinor.jinweexlib.adapter.WeexUriAdapter;
import com.dalvinor.jinweexlib.adapter.WebSocketAdapterFactoryImpl;
import com.dalvinor.jinweexlib.http.WeexHttpAdapter;
import com.dalvinor.jinweexlib.cache.PageCache;
import com.dalvinor.jinweexlib.component.AnimationDiv;
import com.dalvinor.jinweexlib.component.CloseContainerDiv;
import com.dalvinor.jinweexlib.component.EmbedComponent;
import com.dalvinor.jinweexlib.component.FrescoImageComponent;
import com.dalvinor.jinweexlib.component.ImagesComponent;
import com.dalvinor.jinweexlib.component.ListRelatedDiv;
import com.dalvinor.jinweexlib.component.LoadingViewComponent;
import com.dalvinor.jinweexlib.component.PageNavigationComponent;
import com.dalvinor.jinweexlib.component.PageViewComponent;
import com.dalvinor.jinweexlib.component.SlideBar;
import com.dalvinor.jinweexlib.component.SlideBarContent;
import com.dalvinor.jinweexlib.component.SlideBarMenu;
import com.dalvinor.jinweexlib.component.SwipeRefreshComponent;
import com.dalvinor.jinweexlib.component.TagsComponent;
import com.dalvinor.jinweexlib.component.UBBTextComponent;
import com.dalvinor.jinweexlib.component.WXListExComponent;
import com.dalvinor.jinweexlib.component.WXTextAreaComponent;
import com.dalvinor.jinweexlib.component.WXUBBTextDomObject;
import com.dalvinor.jinweexlib.container.view.WeexView;
import com.dalvinor.jinweexlib.ui.StatusBarUtil;
import com.dalvinor.jinweexlib.module.IWeexDelegateAdapter;
import com.dalvinor.jinweexlib.module.WeexDatabaseModule;
import com.dalvinor.jinweexlib.module.WeexDelegateModule;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.module.WeexPagesHelperModule;
import com.dalvinor.jinweexlib.module.weexActionsheet.WXActionSheetModule;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.taobao.weex.ui.SimpleComponentHolder;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Every member is static, so each setting lasts for the whole process until changed. Of these
 * fields, initialize assigns only debugMode and validSecureCertificate, so the appearance setters
 * may be called before or after it.
 */
public class JINWeexSDKEngine {

    /**
     * Stays 0 until setTitleHeight is called; the value is stored as given, with no unit
     * conversion.
     */
    private static int titleHeight = 0;
    private static int statuesBarColor = 0;
    private static int navigatorForegroundColor = 0;
    private static int navigatorBackgroundColor = 0;
    private static boolean debugMode = false;
    private static boolean lightNavigationBarStyle = false;
    /**
     * Defaults to true, so isValidSecureCertificate reports true until initialize overwrites it
     * with the accuseSSL argument.
     */
    private static boolean validSecureCertificate = true;
    /**
     * Null until setDelegateAdapter is called, so getDelegateAdapter can return null.
     */
    private static IWeexDelegateAdapter delegateAdapter;

    /**
     * initialize weex engine.
     * @param application   Application object;
     * @param debug         whether enable debug mode;
     * @param remoteIP      web socket listener address;
     * @param accuseSSL     whether valid secure certificate.
     */
    public static void initialize(Application application, boolean debug, String remoteIP, boolean accuseSSL) {

        // Stored before any other step, so isDebugMode reflects the argument even if a later step
        // throws.
        debugMode = debug;
        validSecureCertificate = accuseSSL;
        // OKHttp cache
        File cacheDir = application.getCacheDir();
        // Remains null when getCacheDir returns null; OkHttp's builder accepts a null cache and
        // then caches no responses.
        Cache cache = null;
        if (cacheDir != null) {
            File cachePage = new File(cacheDir, "HttpResponseCache");
            // The size limit is 10 * 1024 * 1024 = 10,485,760 bytes, in a directory named
            // HttpResponseCache under the app cache directory.
            cache = new Cache(cachePage, 10 * 1024 * 1024);
        }
        OkHttpClient okHttpClient;
        if (!accuseSSL) {
            // ssl
            final X509TrustManager x509TrustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
            };
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{x509TrustManager}, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            OkHttpClient.Builder httpsBuilder;
            httpsBuilder = new OkHttpClient.Builder().sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
            httpsBuilder.hostnameVerifier(hostnameVerifier);
            okHttpClient = httpsBuilder.cache(cache).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).build();
        } else {
            // Uses the same cache and the same 10-second connect, read and write timeouts as the
            // other branch; only the TLS settings differ between the two.
            okHttpClient = new OkHttpClient.Builder().cache(cache).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).build();
        }

        // Fresco downloads images through this same client, so image requests share its cache,
        // timeouts and TLS settings.
        ImagePipelineConfig imagePipelineConfig = OkHttpImagePipelineConfigFactory.newBuilder(application, okHttpClient)
                .build();
        // Fresco has to be initialized before any Fresco-backed view or image adapter loads an
        // image, so this runs before the Weex engine and its components are set up.
        Fresco.initialize(application, imagePipelineConfig);

        // The second argument is the inverse of debug, so a debug run constructs the cache with
        // false and a normal run with true.
        PageCache.instance = new PageCache(application.getApplicationContext(), !debug);

        // Needs both debug true and a non-null remoteIP. It runs before WXSDKEngine.initialize, so
        // the WXEnvironment debug fields are already set when the engine starts.
        if (debug && remoteIP != null) {
            enableRemoteDebug(remoteIP);
        }

        // The HTTP adapter receives the Application, not the OkHttp client built above; only
        // Fresco is wired to that client here.
        InitConfig config = new InitConfig.Builder()
                .setImgAdapter(new FrescoImageAdapter())
                .setURIAdapter(new WeexUriAdapter())
                .setWebSocketAdapterFactory(new WebSocketAdapterFactoryImpl())
                .setHttpAdapter(new WeexHttpAdapter(application))
                .build();
        // Registration calls follow this line, after the engine has been initialized.
        WXSDKEngine.initialize(application, config);

        try {
            // Each string becomes a tag that Weex templates can use. Names such as list, image and
            // textarea are also Weex built-in tag names, and here they are mapped to these
            // classes.
            WXSDKEngine.registerComponent("tags", TagsComponent.class);
            WXSDKEngine.registerComponent("list", WXListExComponent.class);
            WXSDKEngine.registerComponent("image", FrescoImageComponent.class);
            WXSDKEngine.registerComponent("loading-view", LoadingViewComponent.class);
            WXSDKEngine.registerComponent("swipe-refresh", SwipeRefreshComponent.class);
            WXSDKEngine.registerComponent("ubb-text", UBBTextComponent.class);
            // Registers a DOM object under the same name as the ubb-text component, so that tag
            // gets both a component class and a DOM object class.
            WXSDKEngine.registerDomObject("ubb-text", WXUBBTextDomObject.class);
            WXSDKEngine.registerComponent("pages", PageViewComponent.class);
            WXSDKEngine.registerComponent("pages-navigation", PageNavigationComponent.class);
            WXSDKEngine.registerComponent("textarea", WXTextAreaComponent.class);
            WXSDKEngine.registerComponent("images", ImagesComponent.class);
            WXSDKEngine.registerComponent("embed", EmbedComponent.class);

            // Each of these tags is registered through a SimpleComponentHolder with an explicit
            // creator instance, and the boolean is passed as Weex's appendTree argument.
            WXSDKEngine.registerComponent(new SimpleComponentHolder(CloseContainerDiv.class, new CloseContainerDiv.Ceator()), true, "div-close");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(AnimationDiv.class, new AnimationDiv.Ceator()), true, "div-animate");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(ListRelatedDiv.class, new ListRelatedDiv.Ceator()), true, "div-related-list");

            WXSDKEngine.registerComponent(new SimpleComponentHolder(SlideBar.class, new SlideBar.Ceator()), true, "slide-bar");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(SlideBarContent.class, new SlideBarContent.Ceator()), true, "slide-bar-content");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(SlideBarMenu.class, new SlideBarMenu.Ceator()), true, "slide-bar-menu");

            // Scripts reach these modules by the given names; the delegate module is registered
            // here, while its adapter is supplied separately through setDelegateAdapter.
            WXSDKEngine.registerModule("actionSheet", WXActionSheetModule.class);
            WXSDKEngine.registerModule("navigatorHelper", WeexNavigatorModule.class);
            WXSDKEngine.registerModule("pagesHelper", WeexPagesHelperModule.class);
            WXSDKEngine.registerModule("databaseHelper", WeexDatabaseModule.class);
            WXSDKEngine.registerModule("delegate", WeexDelegateModule.class);

        } catch (WXException e) {
            // All registrations share one try block, so a WXException from one skips every
            // registration after it; the exception is only printed and initialize returns
            // normally.
            e.printStackTrace();
        }
    }

    /**
     * enable remote debug.
     * @param remoteIP web socket listener address;
     */
    private static void enableRemoteDebug(String remoteIP) {
        // Sets Weex's global debug flag and proxy URL. The URL uses the ws scheme, the given host,
        // the fixed port 8088 and the path /debugProxy/native.
        WXEnvironment.sDebugMode = true;
        WXEnvironment.sRemoteDebugProxyUrl = "ws://" + remoteIP + ":8088/debugProxy/native";
    }

    /**
     * send a message to other weex views.
     * @param context Context object
     * @param message message string value
     */
    public static void broadcastMessage(Context context, String message) {

        // Any receiver registered for this action string gets the text in the extra named message.
        Intent intent = new Intent("com.dalvinor.weex.broadcastMessage");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * send enter background notification to the weex view.
     * @param context Context object
     */
    public static void enterBackground(Context context) {
        // Sends only the action, with no extras; receivers react to the action name alone.
        context.sendBroadcast(new Intent("com.dalvinor.weex.enterBackground"));
    }

    /**
     * send enter foreground notification to the weex view.
     * @param context Context object
     */
    public static void enterForeground(Context context) {
        // Mirrors enterBackground with its own action string, also with no extras.
        context.sendBroadcast(new Intent("com.dalvinor.weex.enterForeground"));
    }

    /**
     * render the weex script into the view.
     * @param activity      Activity object
     * @param rootView      parent view
     * @param url           url address of weex script
     * @param script        weex script
     * @return render the instance of the weex view
     */
    public static WeexView renderWeexInView(Context activity, ViewGroup rootView, String url, String script) {
        // Each call constructs a new WeexView, passing it both url and script; nothing is cached
        // or reused here.
        return new WeexView(activity, rootView, url, script);
    }

    /**
     * the database name appended when calling the weex storage module.
     * @param prefix database prefix
     */
    public static void setDatabasePrefix(String prefix) {
        // The prefix is stored by WeexDatabaseModule itself, not by this class.
        WeexDatabaseModule.setDatabasePrefix(prefix);
    }

    public static void setDelegateAdapter(IWeexDelegateAdapter adapter) {
        delegateAdapter = adapter;
    }

    public static IWeexDelegateAdapter getDelegateAdapter() {return delegateAdapter;}

    /**
     * Returns 0 until setStatuesBarColor is called.
     */
    public static int getStatuesBarColor() {
        return statuesBarColor;
    }

    /**
     * set status bar colour
     * @param statusBarColor status bar colour
     */
    public static void setStatuesBarColor(int statusBarColor) {
        statuesBarColor = statusBarColor;
    }

    public static int getNavigatorForegroundColor() {
        return navigatorForegroundColor;
    }

    /**
     * set navigation bar colour
     * @param foregroundColor navigation bar colour
     */
    public static void setNavigatorForegroundColor(int foregroundColor) {
        navigatorForegroundColor = foregroundColor;
    }

    public static int getNavigatorBackgroundColor() {
        return navigatorBackgroundColor;
    }

    /**
     * set navigation bar colour
     * @param backgroundColor navigation bar colour
     */
    public static void setNavigatorBackgroundColor(int backgroundColor) {
        navigatorBackgroundColor = backgroundColor;
    }

    /**
     * set the title bar height.
     * @param height title bar height
     */
    public static void setTitleHeight(int height) {
        titleHeight = height;
    }

    /**
     * get the title bar height.
     * @return title bar height
     */
    public static int getTitleHeight() {
        return titleHeight;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setLightNavigationBarStyle(boolean lightNavigationBarStyle) {
        // The parameter shadows the field, so the class name qualifies the assignment.
        JINWeexSDKEngine.lightNavigationBarStyle = lightNavigationBarStyle;
    }

    public static boolean isLightNavigationBarStyle() {
        return lightNavigationBarStyle;
    }

    public static boolean isValidSecureCertificate() {
        return validSecureCertificate;
    }

    /**
     * whether the weex view is full screen.
     * @param activity Activity object
     * @return whether the weex view is full screen.
     */
    public static boolean isEnableFullScreenMode(Activity activity) {

        // Whether the status bar is in dark mode
        if (!JINWeexSDKEngine.isLightNavigationBarStyle() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reached when the light navigation bar style is off and the API level is 21
            // (Lollipop) or higher.
            return true;
        }

        // Whether to display the status bar
        if (StatusBarUtil.getStatusBarType(activity) != StatusBarUtil.StatusBarType.NONE) {
            // Any status bar type other than NONE counts as full screen.
            return true;
        }

        // Returned only when StatusBarUtil reports NONE and either the light style is on or the
        // API level is below 21.
        return false;
    }

}
