/*
 * Acts as the single shared implementation of the SDK interface. It holds the host Activity, the
 * Application, the loaded configuration and metadata, and passes lifecycle, permission, invoke and
 * result events on to the listeners that have registered. The application hooks load plugin info
 * and parameters and create the listener classes named in the metadata. beforeInit then stores the
 * Activity, registers the internal permission callback and a result listener that starts plugins
 * on code 101, and calls init, which starts FastUser. onResult stores init results (codes 101 and
 * 102) and holds them back until unityInitFast has run, so the channel result and the Unity call
 * can arrive in either order. Registering a listener swaps in a new list, so a loop already
 * walking the old list is not disturbed.
 */
package com.fast.mixsdk.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.adapter.FastActivityCallbackAdapter;
import com.fast.mixsdk.constants.Constants;
import com.fast.mixsdk.interfaces.IActivityCallback;
import com.fast.mixsdk.interfaces.IFastApplication;
import com.fast.mixsdk.interfaces.IFastInvokeCallback;
import com.fast.mixsdk.interfaces.IFastSDK;
import com.fast.mixsdk.interfaces.IFastSDKCallback;
import com.fast.mixsdk.model.FastChannelCache;
import com.fast.mixsdk.model.FastSDKParams;
import com.fast.mixsdk.plugin.FastAD;
import com.fast.mixsdk.plugin.FastBugly;
import com.fast.mixsdk.plugin.FastEvent;
import com.fast.mixsdk.plugin.FastHtp;
import com.fast.mixsdk.plugin.FastPay;
import com.fast.mixsdk.plugin.FastUser;
import com.fast.mixsdk.plugin.FastYKAudio;
import com.fast.mixsdk.plugin.FastYKNotch;
import com.fast.mixsdk.plugin.FastYKPush;
import com.fast.mixsdk.utils.FastUtils;
import com.fast.mixsdk.utils.Logger;
import com.fast.mixsdk.utils.PermissionUtil;
import com.fast.mixsdk.utils.PluginUtils;
import com.fast.mixsdk.widget.PermissionActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class FastSDKImpl implements IFastSDK {

    /**
     * Used as the tag for the Log.e calls made while the application hooks register listeners.
     */
    private static final String TAG = "MYSDKImpl";
    /**
     * Set by beforeInit. Later read by the permission flow, requestPermission and the
     * runOnMainThread fallback, so these need beforeInit to have run first.
     */
    private Activity mActivity;
    private Application mApplication;
    /**
     * Metadata Bundle from PluginUtils. onAppAttachBaseContext scans it for the class names of
     * application listeners.
     */
    private Bundle mData;
    private FastSDKParams mDeveloperInfo;
    /**
     * Set to true at the end of onAppAttachBaseContext. While it is true, init keeps the params
     * and metadata already loaded from the base context instead of loading them again from the
     * Activity.
     */
    private boolean isCalledApplication;
    private String[] permissions = null;
    /**
     * Gate and replay state: the channel's last init code and message are kept here until Unity
     * reports that it is ready through unityInitFast.
     */
    private boolean unityToFastInit = false;
    private boolean channelInitComplete = false;
    private int initCode = 0;
    private String initMsg = "";

    /**
     * Internal callback that beforeInit registers. It drives the permission loop: it relaunches
     * PermissionActivity until the check passes, then runs beforeInit again.
     */
    private IActivityCallback mActivityCallback = new FastActivityCallbackAdapter() {
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
            // For request 170, the required permissions come from the "permissions" SDK parameter
            // rather than from the callback's arguments. If the check on the result fails, the
            // permission screen is shown again; otherwise initialization starts over.
            if (requestCode == 170) {
                String permission = getSDKParams().getString("permissions");
                String[] permissionsMustPermit = PermissionUtil.getPermissions(permission);
                String[] denied = PermissionUtil.getPermissionsDenied(permissionsMustPermit);
                if (!PermissionUtil.checkPermission(mActivity, denied)) {
                    requestPermission();
                } else {
                    beforeInit(mActivity);
                }
            }

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // For request 180, the permissions field is filled from the same SDK parameter first.
            if (requestCode == 180) {
                permissions = PermissionUtil.getPermissions(getSDKParams().getString("permissions"));
                if (!PermissionUtil.checkPermission(mActivity, permissions)) {
                    requestPermission();
                } else {
                    beforeInit(mActivity);
                }
            }
        }
    };

    /**
     * Result listener that beforeInit registers. It acts only on code 101: FastPay always starts,
     * and each other plugin starts only if its numeric id is supported.
     */
    private final IFastSDKCallback mPluginInitCallback = new IFastSDKCallback() {
        @Override
        public void onResult(int code, String data) {
            if (code == 101) {
                // 注入pay实现内容
                FastPay.getInstance().init();
                if (PluginUtils.getInstance().isSupportPlugin(6)) {
                    FastYKPush.getInstance().init();
                }
                if (PluginUtils.getInstance().isSupportPlugin(5)) {
                    FastYKAudio.getInstance().init();
                }
                if (PluginUtils.getInstance().isSupportPlugin(7)) {
                    FastYKNotch.getInstance().init();
                }
                if (PluginUtils.getInstance().isSupportPlugin(8)) {
                    FastBugly.getInstance().init();
                }
                if (PluginUtils.getInstance().isSupportPlugin(9)) {
                    FastHtp.getInstance().init();
                }
                if (PluginUtils.getInstance().isSupportPlugin(10)) {
                    FastAD.getInstance().init();
                }
                if (PluginUtils.getInstance().isSupportPlugin(11)) {
                    FastEvent.getInstance().init();
                }
            }
        }
    };

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public static FastSDKImpl instance;

    private ArrayList<IFastSDKCallback> mSDKCallbacks = new ArrayList();

    private ArrayList<IActivityCallback> mActivityCallbacks = new ArrayList(2);

    private ArrayList<IFastInvokeCallback> mFastInvokeCallbacks = new ArrayList(2);

    private ArrayList<IFastApplication> mApplicationCallbacks = new ArrayList(2);

    private FastChannelCache mChannelCache = new FastChannelCache();

    private FastSDKImpl() {

    }

    /**
     * Creates the instance lazily on the first call, with no synchronization. Each later call
     * returns the same object.
     */
    public static FastSDKImpl getInstance() {
        if (instance == null) {
            instance = new FastSDKImpl();
        }
        return instance;
    }

    @Override
    public void setActivityCallback(IActivityCallback callback) {
        // Duplicates are found with contains, and null is ignored. Building a new list and
        // assigning it leaves any loop still iterating the previous list unaffected.
        if (mActivityCallbacks.contains(callback)) {
            return;
        }
        if (callback != null) {
            ArrayList<IActivityCallback> callbacksCopy = new ArrayList(
                    mActivityCallbacks);
            callbacksCopy.add(callback);
            mActivityCallbacks = callbacksCopy;
        }
    }

    @Override
    public void setSDKListener(IFastSDKCallback callback) {
        if (mSDKCallbacks.contains(callback)) {
            return;
        }
        if (callback != null) {
            ArrayList<IFastSDKCallback> callbacksCopy = new ArrayList(
                    mSDKCallbacks);
            callbacksCopy.add(callback);
            mSDKCallbacks = callbacksCopy;
        }
    }

    /**
     * unity初始化渠道sdk
     **/
    @Override
    public void unityInitFast() {
        // Marks Unity as ready. Example: the channel reports 101 first, so onResult stores it and
        // returns without telling anyone. Later unityInitFast replays onResult(101, msg), which
        // now passes the gate, reaches the listeners and starts the plugins. If unityInitFast
        // comes first, the later channel result is delivered at once.
        Logger.d("unityInitFast:channelInitComplete:" + channelInitComplete);
        unityToFastInit = true;
        if (channelInitComplete) {
            onResult(initCode, initMsg);
        }
    }

    @Override
    public void beforeInit(final Activity activity) {
        // A missing Activity is reported as code 102 through FastMixSDK rather than through this
        // class, and nothing else runs.
        if (activity == null) {
            FastMixSDK.getInstance().onResult(102, "activity is null!");
            return;
        }
        this.mActivity = activity;
        // The duplicate check in setActivityCallback means repeated beforeInit calls, such as
        // those from the permission loop, keep only one entry for the internal callback.
        setActivityCallback(this.mActivityCallback);

        FastUtils.getApkVersionCode(mActivity);
        FastUtils.getApkVersionName(mActivity);

        // The contains check in setSDKListener keeps one entry for the plugin starter however
        // often beforeInit runs.
        setSDKListener(this.mPluginInitCallback);
        this.init(mActivity);
    }

    /**
     * @param activity
     */
    @Override
    public void init(final Activity activity) {
        // When the application hooks have already run, the params and metadata loaded there are
        // kept. Otherwise they are loaded from the Activity. FastUser starts in both cases.
        if (!isCalledApplication) {
            PluginUtils.getInstance().loadPluginInfo(activity);// 加载插件注册的插件信息
            //// 加载属性预设参数信息
            mDeveloperInfo = PluginUtils.getInstance().getSDKParams(activity);
            mData = PluginUtils.getInstance().getMetaData(activity);
        }

        FastUser.getInstance().init();
    }

    @Override
    public Application getApplication() {
        return this.mApplication;
    }

    @Override
    public Activity getContext() {
        return this.mActivity;
    }

    @Override
    public FastSDKParams getSDKParams() {
        return this.mDeveloperInfo;
    }

    @Override
    public void setSDKParams(String key, String value) {
        // If mDeveloperInfo has not been loaded yet by init or onAppAttachBaseContext, this put
        // throws NullPointerException.
        this.mDeveloperInfo.put(key, value);
    }

    /**
     * 获取游戏名称
     *
     * @return
     */
    @Override
    public String getGameName() {
        return this.getStringFromDeveloperConfig("gameName");
    }

    /**
     * 获取游戏横竖屏状态
     *
     * @return
     */
    @Override
    public boolean isLandscape() {
        // True only when the value is "landscape", ignoring case. A missing key yields "" and
        // therefore false.
        return this.getStringFromDeveloperConfig("isLandscape").equalsIgnoreCase(
                "landscape");
    }

    /**
     * 获取在FAST平台获取到的appid
     *
     * @return
     */
    @Override
    public String getAppID() {
        return this.getStringFromDeveloperConfig("FAST_APPID");
    }

    /**
     * 获取在FAST平台获取到的appkey
     *
     * @return
     */
    @Override
    public String getAppKey() {
        return this.getStringFromDeveloperConfig("FAST_APPKEY");
    }

    /**
     * 获取在FAST平台获取到的App密钥
     *
     * @return
     */
    @Override
    public String getAppSecreteKey() {
        return getStringFromDeveloperConfig("FAST_APP_SECRETE_KEY");
    }

    /**
     * 获取在FAST平台获取到的渠道ID
     *
     * @return
     */
    @Override
    public String getChannelID() {
        return this.getStringFromDeveloperConfig("FAST_CHANNELID");
    }

    /**
     * 获取在FAST平台获取到的渠道标
     *
     * @return
     */
    @Override
    public String getChannelTag() {
        return this.getStringFromDeveloperConfig("FAST_CHANNEL_TAG");
    }

    /**
     * 获取在FAST平台获取到的渠道名称
     *
     * @return
     */
    @Override
    public String getChannelName() {
        return this.getStringFromDeveloperConfig("FAST_CHANNEL_NAME");
    }

    /**
     * 获取在FAST平台获取到的渠道子ID
     *
     * @return
     */
    @Override
    public String getSubChannelID() {
        return this.getStringFromDeveloperConfig("FAST_SUB_CHANNELID");
    }

    /**
     * 获取在FAST平台获取到的渠道子名称
     *
     * @return
     */
    @Override
    public String getSubChannelName() {
        return this.getStringFromDeveloperConfig("FAST_SUBCHANNEL_NAME");
    }

    /**
     * 获取渠道登录的userid
     *
     * @return
     */
    @Override
    public String getChannelSubID() {
        return FastUser.getInstance().getChannelSubID();
    }


    /**
     * 获取渠道SDK版本名称号
     *
     * @return
     */
    @Override
    public String getChannelSDKVersion() {
        return this.getStringFromDeveloperConfig("FAST_CHANNEL_VERSION");
    }

    /**
     * 获取渠道SDK版本号
     *
     * @return
     */
    @Override
    public String getChannelSDKVersionCode() {
        return this.getStringFromDeveloperConfig("FAST_CHANNEL_VERSIONCODE");
    }

    /**
     * 获取Fast SDK版本名称号
     *
     * @return
     */
    @Override
    public String getFastSDKVersion() {
        // Fixed version string, separate from the numeric code returned by getFastSDKVersionCode.
        return "2.1.0";
    }

    /**
     * 从缓存中获取渠道数据
     *
     * @param key
     * @return
     */
    @Override
    public <T> T getChannelCache(String key) {
        // The value is cast to the caller's type parameter, so asking for the wrong type fails
        // where the result is used.
        return mChannelCache.get(key);
    }

    /**
     * 获取Fast SDK版本号
     *
     * @return
     */
    @Override
    public int getFastSDKVersionCode() {
        return Constants.SDK_VERSION_CODE;
    }

    /**
     * 判读是否允许写入日志
     *
     * @return
     */
    @Override
    public boolean isLogEnable() {
        // Only the value "1" turns logging on. Any other value, or a missing key, gives false.
        return this.getStringFromDeveloperConfig("LOG_ENABLE").equalsIgnoreCase("1");
    }

    /**
     * 往缓存中写数据
     *
     * @param key
     * @param value
     * @param <T>
     */
    @Override
    public <T> void setChannelCache(String key, T value) {
        mChannelCache.put(key, value);
    }

    /**
     * Returns "" instead of null when the params are not loaded or the key is absent, so callers
     * such as isLandscape can call equalsIgnoreCase without a null check.
     */
    private String getStringFromDeveloperConfig(String key) {
        String result = "";
        if (this.mDeveloperInfo != null && this.mDeveloperInfo.contains(key)) {
            result = this.mDeveloperInfo.getString(key);
        }

        return result;
    }

    @Override
    public void onResult(int code, String msg) {
        if (mSDKCallbacks != null) {
            // Codes 101 and 102 are init results. They are always stored, but while Unity has not
            // called unityInitFast the method returns here, and no listener is told. These codes
            // never reach the cache step below.
            if (code == 101 || code == 102) {
                channelInitComplete = true;
                initCode = code;
                initMsg = msg;
                Logger.d("onResult:unityToFastInit:" + unityToFastInit);
                Logger.d("onResult:initCode:" + initCode + " initMsg:" + initMsg);
                if (!unityToFastInit) {
                    return;
                }
            }
            // 回调在主线程中执行
            for (final IFastSDKCallback callback : mSDKCallbacks) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(code, msg);
                    }
                });
            }
        }

        // 将扩展数据写入渠道缓存
        if (code == 111 || code == 171) {
            HashMap<String, String> extensionMap = FastUtils.getExtensionMap(msg);
            for (String key : extensionMap.keySet()) {
                this.setChannelCache(key, extensionMap.get(key));
            }
        }
    }

    @Override
    public void onAppCreate(Application application) {
        // Sends the create event to the listeners collected in onAppAttachBaseContext. The list is
        // empty if attach has not run.
        this.mApplication = application;

        for (IFastApplication applicationListener : mApplicationCallbacks) {
            applicationListener.onProxyCreate();
        }
    }

    @Override
    public void onAppAttachBaseContext(Application application, Context base) {
        this.mApplication = application;
        // Clearing first stops a repeated attach from registering the same listener classes twice.
        this.mApplicationCallbacks.clear();
        PluginUtils.getInstance().loadPluginInfo(base);// 加载插件注册的插件信息
        //// 加载属性预设参数信息
        mDeveloperInfo = PluginUtils.getInstance().getSDKParams(base);
        mData = PluginUtils.getInstance().getMetaData(base);
        // The game's listener is added before any plugin listener, so it receives the attach,
        // create and configuration events first.
        if (mData.containsKey("Fast_Game_Application")) {
            String className = mData.getString("Fast_Game_Application");
            IFastApplication fastApplication = newApplicationInstance(application, className);
            if (fastApplication != null) {
                Log.e(TAG, "add a game application listener:" + className);
                this.mApplicationCallbacks.add(fastApplication);
            } else {
                Log.e(TAG, "add a game application listener failed");
            }
        }

        // 添加第三方的application接口，mData中以Fast_Plugin_Application开头的项加入执行的队列。
        for (String key : mData.keySet()) {
            // Any key with this prefix counts, for example "Fast_Plugin_Application2". Its value
            // is taken as a class name.
            if (key.startsWith("Fast_Plugin_Application")) {
                String className = mData.getString(key);
                IFastApplication fastApplication = newApplicationInstance(application, className);
                if (fastApplication != null) {
                    Log.e(TAG, "add a plugin application listener:" + className);
                    this.mApplicationCallbacks.add(fastApplication);
                } else {
                    Log.e(TAG, "add a plugin application listener failed");
                }
            }
        }

        // 处理在application的attach时的调用时机
        for (IFastApplication applicationListener : mApplicationCallbacks) {
            // Runs after every listener has been created, so each one receives the base context
            // during the Application's attach.
            applicationListener.onProxyAttachBaseContext(base);
        }

        // Set only after params and listeners are loaded, so init relies on this flag to skip
        // loading them again.
        this.isCalledApplication = true;
    }

    @Override
    public void onAppConfigurationChanged(Application application, Configuration configuration) {


        // Forwards the event only to the application listeners; activity callbacks are reached
        // through onConfigurationChanged instead.
        for (IFastApplication applicationListener : mApplicationCallbacks) {
            applicationListener.onProxyConfigurationChanged(configuration);
        }
    }

    private IFastApplication newApplicationInstance(Application application, String className) {
        // A null or empty name returns null, which the caller logs as a failed listener.
        if (className == null || TextUtils.isEmpty(className)) {
            return null;
        }

        // A leading dot is expanded against the SDK package: ".app.GameApp" becomes
        // "com.fast.mixsdk.app.GameApp".
        if (className.startsWith(".")) {
            className = "com.fast.mixsdk".concat(className);
        }

        try {
            // The class needs an accessible no-argument constructor. ClassCastException is not
            // among the caught exceptions, so a class that does not implement IFastApplication
            // throws out of this method.
            Class clazz = Class.forName(className);
            return (IFastApplication) clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e ) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // Always posts, even when already on the main thread, so the runnable runs later and never
        // inline.
        if (mMainThreadHandler != null) {
            mMainThreadHandler.post(runnable);
        } else if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle method below passes the call on to every activity callback in the order
        // they were registered, including the internal permission callback.
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onCreate(savedInstanceState);
            }
        }
    }

    @Override
    public void onStart() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onStart();
            }
        }
    }

    @Override
    public void onPause() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onResume();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onNewIntent(intent);
            }
        }
    }

    @Override
    public void onStop() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onStop();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onDestroy();
            }
        }
    }

    @Override
    public void onRestart() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onRestart();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onConfigurationChanged(configuration);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every registered callback sees every request code, and the internal callback reacts only
        // to 170.
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mActivityCallbacks != null) {
            for (IActivityCallback activityCallback : mActivityCallbacks) {
                activityCallback.onWindowFocusChanged(hasFocus);
            }
        }
    }

    @Override
    public void setInvokeListener(IFastInvokeCallback callback) {
        // Uses the same copy-on-add and duplicate rules as the other registration methods.
        if (mFastInvokeCallbacks.contains(callback)) {
            return;
        }
        if (callback != null) {
            ArrayList<IFastInvokeCallback> callbacksCopy = new ArrayList(
                    mFastInvokeCallbacks);
            callbacksCopy.add(callback);
            mFastInvokeCallbacks = callbacksCopy;
        }
    }

    @Override
    public void onPreInvoke(String action, Object jsonObj, Object[] params) {
        // Gives each invoke listener the action with its arguments before the call; onAfterInvoke
        // does the same afterward.
        if (mFastInvokeCallbacks != null) {
            for (IFastInvokeCallback invokeCallback : mFastInvokeCallbacks) {
                invokeCallback.onPreInvoke(action, jsonObj, params);
            }
        }
    }

    @Override
    public void onAfterInvoke(String action, Object jsonObj, Object[] params) {
        if (mFastInvokeCallbacks != null) {
            for (IFastInvokeCallback invokeCallback : mFastInvokeCallbacks) {
                invokeCallback.onAfterInvoke(action, jsonObj, params);
            }
        }
    }

    /**
     * Uses mActivity both as the launch context and as the starter, so beforeInit must already
     * have stored a non-null Activity.
     */
    private void requestPermission() {
        Intent intent = new Intent();
        intent.setClass(mActivity, PermissionActivity.class);
        mActivity.startActivity(intent);

    }

    /**
     * Returns the list currently in use. Because registration swaps in a new list, a reference
     * held by the caller does not see listeners added later.
     */
    public ArrayList<IFastSDKCallback> getSDKCallback(){
        return mSDKCallbacks;
    }
}
