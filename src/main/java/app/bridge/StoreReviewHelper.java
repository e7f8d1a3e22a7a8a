package app.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.List;

public abstract class StoreReviewHelper {
    private static final String GOOGLE_ANDROID_HOOK = "market://search?q=foo";
    private static final String GOOGLE_ANDROID_PLAY_STORE = "com.android.vending";
    private static final String GOOGLE_ANDROID_PLAY_STORE_ERSATZ = "com.amazon.venezia";

    public static ResolveInfo findStoreActivity(PackageManager pm) {
        ResolveInfo storeInfo = null;

        try {
            // prepare an Intent that may be resolved by a play store app
            Intent queryIntent = new Intent();
            queryIntent.setAction(Intent.ACTION_VIEW);
            queryIntent.setData(Uri.parse(GOOGLE_ANDROID_HOOK));
            // get a list of store activities
            List<ResolveInfo> apps = pm.queryIntentActivities(queryIntent, 0);
            // listen for real or ersatz play store package names
            for (ResolveInfo app : apps) {
                String packageName = app.activityInfo.packageName;
                if (packageName.equalsIgnoreCase(GOOGLE_ANDROID_PLAY_STORE) || packageName.startsWith("com.amazon")) {
                    storeInfo = app;
                    break;
                }
            }
        } catch (Throwable t) {
            AppLog.logError(8200, t);
        }

        return storeInfo;
    }

    public static String getStoreName(boolean returnKnown) {
        String installerPackageName = null;

        try {
            installerPackageName = StoreReviewHelper.getInstallerPackageName();
            switch (installerPackageName) {
                case GOOGLE_ANDROID_PLAY_STORE:
                    installerPackageName = NautilusApp.getInstance().getString(2131689661);
                    break;
                case GOOGLE_ANDROID_PLAY_STORE_ERSATZ:
                    installerPackageName = NautilusApp.getInstance().getString(2131689660);
                    break;
                default:
                    // return null if one of the known stores was not matched
                    //     and returning known stores only was requested
                    if (returnKnown) {
                        installerPackageName = null;
                    }
            }
        } catch (Throwable t) {
            AppLog.logError(8204, t);
        }

        return installerPackageName;
    }

    public static String getInstallerPackageName() {
        String installerPackageName = null;

        try {
            Context ctx = NautilusApp.getInstance();
            PackageManager packageManager = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                installerPackageName = packageManager.getInstallerPackageName(ctx.getPackageName());
            } else {
                InstallSourceInfo iSource = packageManager.getInstallSourceInfo(ctx.getPackageName());
                installerPackageName = iSource.getInstallingPackageName();
            }
            if (installerPackageName == null) {
                installerPackageName = "unknown";
            }
        } catch (Throwable t) {
            AppLog.logError(8203, t);
        }

        return installerPackageName;
    }

    private static void logReviewFlowCompleted(Task task) {
        // log debugging information
        Log.i("nautilus", "In-app review flow completed.");
    }

    private static void launchReviewFlow(ReviewManager manager, Activity activityContext, Task request) {
        // only if the request was successful
        if (request.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) request.getResult();
            // launch in-app review flow
            Task flow = manager.launchReviewFlow(activityContext, reviewInfo);
            // log debugging information when debugging
            if (NautilusApp.isLoggingEnabled()) {
                flow.addOnCompleteListener(task -> logReviewFlowCompleted(task));
            }
        }
    }

    public static void openRatingPage(Activity activityContext) {
        try {
            // get a reference to application context
            Context appContext = NautilusApp.getInstance();
            // get store app info
            ResolveInfo storeApp = StoreReviewHelper.findStoreActivity(appContext.getPackageManager());
            // if store app was not found -> we can not go to it
            if (storeApp == null || storeApp.activityInfo == null) {
                return;
            }
            // prepare a request for starting an activity
            Uri marketUri = Uri.parse("market://details?id=" + appContext.getPackageName());
            //     prepare the intent instance for viewing the market place
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            //	   set intent flags, add them to ensure the activity for ACTION_VIEW opens
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //	   explicitly set the component to be started
            marketIntent.setComponent(new ComponentName(storeApp.activityInfo.applicationInfo.packageName,
                    storeApp.activityInfo.name));
            // launch the store app
            appContext.startActivity(marketIntent);
        } catch (Throwable t) {
            AppLog.logError(8201, t);
        }
    }

    public static void requestReview(Activity activityContext) {
        try {
            // create manager instance based on the activity
            ReviewManager manager = ReviewManagerFactory.create(activityContext);
            // request review flow
            Task request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> launchReviewFlow(manager, activityContext, task));
        } catch (Throwable t) {
            AppLog.logError(8202, t);
        }
    }
}
