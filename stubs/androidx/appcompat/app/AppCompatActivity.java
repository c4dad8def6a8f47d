/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves as a jar: a
 * plain framework Activity, so the SDK's screens run on the platform classes alone. It re-declares
 * findViewById the way the SDK's screens read it: a view they bind from their own layout.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class AppCompatActivity extends Activity {

    @Override
    @NotNull
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }
}
