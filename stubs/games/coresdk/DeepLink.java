// Stand-in for the deep-link SDK: opens the URL with an ACTION_VIEW intent, then reports it to the
// callback later, on the main looper.
package games.coresdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class DeepLink {
    public static void openURL(Activity activity, final String url, final DeepLinkCallback callback) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(url);
            }
        });
    }
}
