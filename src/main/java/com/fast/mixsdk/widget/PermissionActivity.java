/*
 * The screen FastSDKImpl opens while permissions that the "permissions" SDK param requires are
 * missing. It asks for them (request 170) or sends the player to the app's settings (request 180)
 * and hands each result back through FastMixSDK, whose callback decides whether to ask again or to
 * go on with init.
 */
package com.fast.mixsdk.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.R;
import com.fast.mixsdk.utils.PermissionUtil;

public class PermissionActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 170;
    private static final int REQUEST_SETTINGS = 180;

    private String[] denied = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_mixsdk_activity_permission);
        String permission = FastMixSDK.getInstance().getSDKParams().getString("permissions");
        denied = PermissionUtil.getPermissionsDenied(PermissionUtil.getPermissions(permission));
        ((TextView) findViewById(R.id.fast_permission_tips_tv)).setText(String.join("\n", denied));
        findViewById(R.id.fast_permission_confirm_bt).setOnClickListener(v -> requestPermissions(denied, REQUEST_PERMISSIONS));
        findViewById(R.id.fast_permission_settings_bt).setOnClickListener(v -> startActivityForResult(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)),
                REQUEST_SETTINGS));
        findViewById(R.id.fast_permission_cancel_bt).setOnClickListener(v -> finish());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
        FastMixSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
        FastMixSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
