// Stand-in for androidx.core.app.ShareCompat: IntentBuilder builds an ACTION_SEND intent and starts it
// through a chooser.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {

    public static class IntentBuilder {

        private final Activity activity;
        /**
         * Unlike the library's builder, which also records the calling package and activity as
         * extras and adds a new-document flag, this intent holds only what the setters put in.
         */
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence chooserTitle;

        private IntentBuilder(Activity activity) {
            this.activity = activity;
        }

        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder(activity);
        }

        public IntentBuilder setChooserTitle(CharSequence title) {
            chooserTitle = title;
            return this;
        }

        public IntentBuilder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public IntentBuilder setSubject(CharSequence subject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return this;
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public IntentBuilder setType(String type) {
            intent.setType(type);
            return this;
        }

        public void startChooser() {
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        }
    }
}
