/*
 * Keeps a plain-text diagnostic log in the app's files directory and forwards errors and reports
 * to Firebase Crashlytics. Every local entry goes through writeLog, which resolves the file
 * through getLogFile and writes one tab-separated entry. The static logFile field is the shared
 * state: getLogFile fills it on first use and writes a start line, and clearLogFile deletes the
 * file and empties the field. sendLogReport reads the whole log back through readLog and passes
 * it, with device details, to ShareHelper.shareContent as an attachment.
 */
package app.bridge;

import android.text.TextUtils;
import android.webkit.ConsoleMessage;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class AppLog {

    /**
     * Cached log file handle; null until getLogFile runs while the app instance exists, and null
     * again after clearLogFile.
     */
    private static File logFile;

    /**
     * Resolves the file first so there is something to delete; if the app instance is not
     * available yet the handle stays null, delete throws, and the catch turns the call into a
     * no-op.
     */
    public static void clearLogFile() {
        try {
            if (logFile == null) {
                getLogFile();
            }
            logFile.delete();
            // reset the file so getLogFile will re-create it.
            logFile = null;
        }catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // readable text for a service availability status code
    public static String describeStatus(int status) {
        switch (status) {
            case ConnectionResult.SERVICE_MISSING:
                return "missing";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "update required";
            case ConnectionResult.SERVICE_DISABLED:
                return "disabled";
            case ConnectionResult.SERVICE_INVALID:
                return "invalid";
            case ConnectionResult.SERVICE_UPDATING:
                return "updating";
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                return "missing permission";
            // Unknown codes keep their number, e.g. status 99 gives "other (99)".
            default:
                return String.format("other (%s)", status);
        }
    }

    /**
     * Returns the whole log as one string, or an empty string when the file is missing, empty or
     * unreadable. A read failure is itself written to the log with code 902, so it shows up in the
     * next report.
     */
    private static String readLog() {
        String result = "";
        String newLine = System.getProperty("line.separator");
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        FileInputStream fis;
        try {
            File file = getLogFile();
            if (file.exists() && file.length() > 0) {
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                // Each line is re-joined with the system line separator, so the returned text uses
                // that separator whatever the file held.
                while(( result = reader.readLine()) != null) {
                    stringBuilder.append(result);
                    stringBuilder.append(newLine);
                }
            }
        } catch (Exception e) {
            writeLog(902, "LogError", e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {}
        }
        return stringBuilder.toString();
    }

    /**
     * Assigns the field before calling log, so the nested writeLog call to getLogFile finds the
     * handle already set and does not recurse. Returns null while the app instance is unavailable;
     * every caller wraps its use in a try block.
     */
    private static File getLogFile() {
        NautilusApp instance = NautilusApp.getInstance();
        if (logFile == null && instance != null) {
            logFile = new File(instance.getFilesDir(), "dewey.log");
            try {
                log(0, String.format("Log start; v%s; %s", "8.0.1",
                        instance.clientState.describeClientRoster()));
            } catch (Throwable t) {}
        }
        return logFile;
    }

    /**
     * Gives 0 when the file does not exist or the handle cannot be resolved.
     */
    public static long getLogSize() {
        long size = 0;
        try {
            File file = getLogFile();
            if (file.exists()) {
                size = file.length();
            }
        } catch (Throwable ignored){}
        return  size;
    }

    /**
     * The entry text is message|source|line, e.g. "x is undefined|app.js|12".
     */
    public static void logConsoleMessage(ConsoleMessage message) {
        String format = "%s|%s|%s";
        String msg = String.format(format,
                message.message(), message.sourceId(), message.lineNumber());
        writeLog(901, ConsoleMessage.class.getName(), msg);
    }

    /**
     * Writes an entry only when at least one service is enabled; the names are joined with commas.
     */
    public static void logAccessibilityServices(){
        List<String> enabledServices = DeviceInfo.getEnabledAccessibilityServices();
        if (enabledServices.size() > 0) {
            String format = "Accessibility service(s) found: %s";
            String msg = String.format(format, TextUtils.join(", ", enabledServices));
            log(904, msg);
        }
    }

    public static void logAppStarted(String message){
        String format = "[APP STARTED v%s] %s";
        message = String.format(format, "8.0.1", message);
        log(2, message);
        logAccessibilityServices();
    }

    public static void log(int errorCode, String msg) {
        writeLog(errorCode, null, msg);
    }


    /**
     * Records whether media was playing when the notification was removed, and appends an extra
     * note when DeviceInfo reports a particular cleaner app as installed.
     */
    public static void logNotificationDismissed(){
        String format = "Player notification dismissed. isPlaying: %s.";
        String message = String.format(format, NautilusApp.getInstance().isMediaPlaying());
        if (DeviceInfo.isCleanMasterInstalled()) {
            format = "%s %s";
            message = String.format(format, message, "Clean Master found.");
        }
        log(903, message);
    }

    /**
     * Writes to the local file and to Crashlytics, tagging the report with the code as a custom
     * key. t must not be null, because its class and message are read first.
     */
    public static void logError(int errorCode, Throwable t) {
        writeLog(errorCode, t.getClass().getName(), t.getMessage());
        FirebaseCrashlytics.getInstance().setCustomKey("errorCode", errorCode);
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    /**
     * Reports only a response that carries an "error" key; that value's JSON text becomes the
     * message of a ConfigException. If "error" is not an object, getJSONObject throws and the
     * catch swallows it.
     */
    public static void reportServerError(JSONObject result) {
        try {
            if (result == null || !result.has("error")) { return; }
            JSONObject apiError = result.getJSONObject("error");
            if (apiError != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("UA", NautilusApp.getInstance().getUserAgent());
                FirebaseCrashlytics.getInstance().recordException(new ConfigException(apiError.toString()));
            }
        } catch (Throwable t) {}
    }

    /**
     * Each certificate detail is set as a custom key before one generic exception is recorded, so
     * those keys travel with that report.
     */
    public static void reportSslError(String url, String error, String issuedTo, String issuedBy, String validAfter, String validBefore) {
        try {
            FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            crash.setCustomKey("UA", NautilusApp.getInstance().getUserAgent());
            crash.setCustomKey("url", url);
            crash.setCustomKey("error", error);
            crash.setCustomKey("issuedTo", issuedTo);
            crash.setCustomKey("issuedBy", issuedBy);
            crash.setCustomKey("beforeDate", validAfter);
            crash.setCustomKey("afterDate", validBefore);
            crash.recordException(new Exception("SSL error"));
        } catch (Throwable t){}
    }

    /**
     * data is attached only when it is non-empty; any failure, including a missing app instance,
     * is swallowed.
     */
    public static void reportException(String data, Throwable t) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("UA", NautilusApp.getInstance().getUserAgent());
            if (!TextUtils.isEmpty(data)) {
                FirebaseCrashlytics.getInstance().setCustomKey("data", data);
            }
            FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Throwable ignored) {}
    }

    /**
     * Appends while the file is under 1 MiB. Once getLogSize reaches 1,048,576 bytes, the
     * FileWriter opens in overwrite mode and the log restarts with this entry. getLogFile is
     * called first because the FileWriter reads the field directly.
     */
    private static void writeLog(int errorCode, String exceptionName, String msg) {
        PrintWriter printWriter = null;
        try {
            getLogFile();
            printWriter = new PrintWriter(
                    new FileWriter(
                            logFile,
                            getLogSize() < (1024 * 1024)));
            // Entry layout is timestamp, tab, code, an optional tab and exception name, tab,
            // message, then a blank line; e.g. code 2 with no exception gives
            // "<time>\t2\t<message>".
            printWriter.write(String.format(Locale.US, "%s\t%s%s\t%s\n\n",
                    TimeFormats.formatIsoDateTime(new Date()),
                    errorCode, (exceptionName == null ? "": "\t" + exceptionName), msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (printWriter != null) {
                printWriter.flush();
                printWriter.close();
            }
        }
    }

    /**
     * An empty email falls back to the address resource, and an empty subject falls back to the
     * body prefix. The full log goes only into the attachment, while the message body holds just
     * the caller's text followed by the device block.
     */
    public static void sendLogReport(String email, String subject, String emailText){
        try {
            String breakLines = "\n\n";

            NautilusApp app = NautilusApp.getInstance();

            if (TextUtils.isEmpty(email)) {
                email = app.getString(R.string.dewey_log_report_email);
            }

            String bodyPrefix = String.format(Locale.US, "%s %s  [%s]",
                    app.getString(R.string.dewey_device_label) ,
                    app.getString(R.string.dewey_log_report_body),
                    app.getAppVersionName());
            if (TextUtils.isEmpty(subject)) {
                subject = bodyPrefix;
            }

            String deviceInfo = String.format("[Device Information]\n" +
                            "Model: %s\n" +
                            "Device: %s\n" +
                            "Brand: %s\n" +
                            "Android Build: %s\n" +
                            "Android Version: %s",
                    android.os.Build.MODEL,
                    android.os.Build.DEVICE,
                    android.os.Build.BRAND,
                    android.os.Build.DISPLAY,
                    android.os.Build.VERSION.RELEASE
            );
            String bgSetting = String.format("Background Activity Setting: %s", DeviceInfo.getBackgroundRestriction());
            String installer = String.format("Installer: %s", StoreReviewHelper.getStoreName(false));
            String cid = String.format("Error Correlation: %s", app.getInstallId());

            // Attachment order is prefix, device block, background setting, installer, install id,
            // then the log after two blank lines.
            String attachment = String.format("%s\n\n%s\n%s\n%s\n%s\n\n\n%s",
                    bodyPrefix, deviceInfo, bgSetting, installer, cid, readLog());

            emailText = String.format("%s%s\n\n",
                    !TextUtils.isEmpty(emailText) ? emailText + breakLines : "",
                    deviceInfo);

            ShareHelper.shareContent(email, subject, emailText, "log.txt", attachment);
        } catch (Throwable ignored) {}
    }
}
