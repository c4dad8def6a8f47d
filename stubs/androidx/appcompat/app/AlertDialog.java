/*
 * Stand-in for androidx.appcompat's AlertDialog: the framework AlertDialog with the Builder members
 * the SDK calls (a themed builder, a custom view with its padding, cancelable, create).
 */
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private View view;
        private final int[] padding = new int[4];
        private boolean cancelable = true;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setView(View view, int left, int top, int right, int bottom) {
            this.view = view;
            padding[0] = left;
            padding[1] = top;
            padding[2] = right;
            padding[3] = bottom;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * create applies only the view, its padding and cancelable. The androidx Builder also
         * offers title, message, buttons and listeners, none of which this stub has.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            if (view != null) dialog.setView(view, padding[0], padding[1], padding[2], padding[3]);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
