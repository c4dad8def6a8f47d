/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves as a jar: a
 * plain framework Activity, so the SDK's screens run on the platform classes alone.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
