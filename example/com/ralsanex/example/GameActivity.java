/*
 * On create, builds an SdkConfig from the example.baseUrl and example.gameId system properties
 * with plain HTTP allowed and starts RankPaySdk init; on init success it asks the SDK to log in
 * from this activity, and each result is printed.
 */
package com.ralsanex.example;

import android.app.Activity;
import android.os.Bundle;
import com.ralsanex.paysdk.RankPaySdk;
import com.ralsanex.paysdk.SdkCallback;
import com.ralsanex.paysdk.SdkConfig;
import com.ralsanex.paysdk.SdkException;
import com.ralsanex.paysdk.model.LoginResult;
import com.ralsanex.paysdk.model.PartnerInitResult;

/** Stands in for the game: inits the SDK, then asks it to log in, and prints each result. */
public class GameActivity extends Activity {
    /**
     * Set on either init answer, success or failure, and read by ExampleHostRun's polling loop;
     * volatile makes a write from the callback's thread visible there.
     */
    volatile boolean initDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig config = SdkConfig.builder(System.getProperty("example.baseUrl"))
                .gameId(System.getProperty("example.gameId")).allowHttp(true).build();
        RankPaySdk.init(this, config, new SdkCallback<PartnerInitResult>() {
            @Override public void onSuccess(PartnerInitResult result) {
                System.out.println("[host] init ok: " + result);
                // Set before login() is called, so once the poller sees true it can look for the
                // started login screen.
                initDone = true;
                login();
            }
            @Override public void onFailure(SdkException error) {
                System.out.println("[host] init failed: " + error);
                initDone = true;
            }
        });
    }

    void login() {
        RankPaySdk.login(this, new SdkCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult result) { System.out.println("[host] login ok: " + result); }
            @Override public void onFailure(SdkException error) { System.out.println("[host] login failed: " + error); }
        });
    }
}
