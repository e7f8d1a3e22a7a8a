// Stand-in for androidx.appcompat.app.AlertDialog: its Builder (setTitle k, setMessage f, negative button g,
// positive button i, show l) builds and shows a platform AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context, int themeResId) {
            builder = new android.app.AlertDialog.Builder(context, themeResId);
        }

        public Builder k(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder f(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder g(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder i(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public android.app.AlertDialog l() {
            return builder.show();
        }
    }
}
