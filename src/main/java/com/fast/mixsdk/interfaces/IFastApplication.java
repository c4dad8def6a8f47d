/*
 * An application listener named in the metadata (Fast_Game_Application, Fast_Plugin_Application*);
 * FastSDKImpl creates it by class name and hands it the Application's attach, create and
 * configuration events.
 */
package com.fast.mixsdk.interfaces;

import android.content.Context;
import android.content.res.Configuration;

public interface IFastApplication {

    void onProxyAttachBaseContext(Context base);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration configuration);
}
