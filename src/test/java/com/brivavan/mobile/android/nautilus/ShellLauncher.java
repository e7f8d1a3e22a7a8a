package com.brivavan.mobile.android.nautilus;

import android.app.Dialog;
import android.content.Intent;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: boots the real NautilusApp and Activity_Main under Robolectric and plays the web page's part. Each line of
 * the file named by the system property "messages" is handed to the bridge's clientToShellAsJSON, as the page's script
 * would; then the main looper, the bridge's executors and its downloads are let finish, and what the app did is
 * printed in order: the scripts it sent to its web views, the activities and intents it started, the dialogs and toasts
 * it showed.
 * Not a test: the test command does not run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class ShellLauncher {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("messages");
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
        Harness.settle();
        report(activity);
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            System.out.println(">> " + line);
            Harness.send(line);
            report(activity);
        }
    }

    static int toasts, dialogs;

    static void report(Activity_Main activity) {
        for (String s : Harness.takeScripts()) System.out.println("   " + s);
        ShadowApplication shadowApp = Shadows.shadowOf(activity.getApplication());
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) System.out.println("   started " + i);
        for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("   started " + i);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (; dialogs < ds.size(); dialogs++) System.out.println("   dialog " + ds.get(dialogs));
    }
}
