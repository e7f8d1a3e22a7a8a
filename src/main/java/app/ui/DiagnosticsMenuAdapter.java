/*
 * Shows a fixed list of diagnostics actions in a RecyclerView, each row keyed by a string resource
 * id that serves as its label, its view tag and its action selector. The constructor builds the id
 * list once, and bindItem turns each id into a title plus, for the log row, a size subtitle. A
 * click reads the tag back and either acts directly or opens an OK/Cancel dialog that runs the
 * action only on OK. Some actions send bare message codes to the Handler given at construction,
 * and these are skipped when that Handler is null.
 */
package app.ui;

import app.webbridge.ClientEvent;

import app.bridge.AppLog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

public class DiagnosticsMenuAdapter extends RecyclerView.Adapter {
    NautilusApp app;

    Context context;

    /**
     * Holds Integer string resource ids. Their order is the row order, and each id has a matching
     * case in clickListener.
     */
    protected List items;
    Handler handler;
    /**
     * The tag is the Integer that MenuViewHolder.bind stored on the row container, so the cases
     * switch on the same resource ids that are held in items.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch ((Integer) v.getTag()) {
                case R.string.home_menu_sync:
                    onSync();
                    break;
                case R.string.home_menu_reset_diagnostics:
                    onResetDiagnostics();
                    break;
                case R.string.home_menu_reset_settings:
                    onResetSettings();
                    break;
                // The row labelled by home_menu_clear_cache runs emailLog, which matches the
                // log-size subtitle that bindItem gives this row.
                case R.string.home_menu_clear_cache:
                    onEmailLog();
                    break;
                case R.string.home_menu_refresh_shelf:
                    onRefreshShelf();
                    break;
                case R.string.diagnostics_menu_clear_log:
                    onClearLog();
                    break;
                case R.string.diagnostics_menu_test_audio:
                    if (handler != null) {
                        handler.sendEmptyMessage(113344);
                    }
                    break;
                // The debug flag is changed on the media service before the handler is told, so
                // whatever reacts to code 112233 sees the new mode.
                case R.string.diagnostics_menu_start_debug_mode:
                    NautilusApp.getInstance().mediaService.setDebugMode(true);
                    if (handler != null) {
                        handler.sendEmptyMessage(112233);
                    }
                    break;
                case R.string.diagnostics_menu_stop_debug_mode:
                    NautilusApp.getInstance().mediaService.setDebugMode(false);
                    if (handler != null) {
                        handler.sendEmptyMessage(112233);
                    }
                    break;
                // Every id added in the constructor has a case, so this branch runs only for an id
                // added to items without a matching case.
                default:
                    String label = String.format("%s not yet implemented",
                            context.getString(((Integer) v.getTag())));
                    Toast.makeText(app, label, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The row set is decided here once. The clear-log row appears only if the log was non-empty at
     * this moment. The debug row offers start or stop depending on the current mode, and it keeps
     * that label after a toggle until a new adapter is built.
     */
    public DiagnosticsMenuAdapter(Context ctx, Handler h) {
        this.context = ctx;
        // The application context must be a NautilusApp, otherwise this cast throws
        // ClassCastException.
        app = (NautilusApp) ctx.getApplicationContext();
        handler = h;
        /*
         * prepare list of menu items
         */
        items = new ArrayList<>();
        items.add(R.string.diagnostics_menu_test_audio);
        items.add(R.string.home_menu_reset_diagnostics);
        items.add(R.string.home_menu_reset_settings);
        items.add(R.string.home_menu_sync);
        items.add(R.string.home_menu_refresh_shelf);
        items.add(R.string.home_menu_clear_cache);

        if (AppLog.getLogSize() > 0) {
            items.add(R.string.diagnostics_menu_clear_log);
        }
        if (app.mediaService.isDebugMode()) {
            items.add(R.string.diagnostics_menu_stop_debug_mode);
        } else {
            items.add(R.string.diagnostics_menu_start_debug_mode);
        }
    }

    /**
     * Runs right away with no confirmation dialog. An empty log only gets a toast, and a non-empty
     * log is handed to AppLog.sendLogReport.
     */
    private void emailLog() {
        if (AppLog.getLogSize() == 0) {
            Toast.makeText(context, context.getString(R.string.diagnostics_toast_no_logs_found),
                    Toast.LENGTH_SHORT).show();
        } else {
            AppLog.sendLogReport(null, null, null);
        }
    }

    /**
     * Builds the payload {"name":"shelf:refresh","dest":"client"} and posts it as a ClientEvent on
     * the greenrobot default EventBus. Anything thrown is swallowed, and the toast appears only if
     * the post returned normally.
     */
    private void refreshShelf() {
        try {
            JSONObject payload = new JSONObject();
            payload.accumulate("name", "shelf:refresh");
            payload.accumulate("dest", "client");
            ClientEvent event = new ClientEvent(payload);
            EventBus.getDefault().post(event);
            app.showToast(context.getString(R.string.home_menu_refresh_shelf));
        } catch (Throwable ignored) {
        }
    }

    /**
     * This dialog and the three below share one pattern: the action runs only in the OK callback,
     * and Cancel has a null listener, so it just dismisses the dialog.
     */
    private void confirmClearLog() {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(context.getString(R.string.diagnostics_menu_clear_log))
                .setMessage(context.getString(R.string.nautilus_misc_confirm_warning))
                .setPositiveButton(R.string.nautilus_misc_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.clearLogFile();
                        app.showToast(context.getString(R.string.diagnostics_menu_clear_log));
                        // Rebinding recomputes the log row's subtitle from the new log size. items
                        // itself does not change, so the clear-log row stays in the list.
                        notifyDataSetChanged();
                        // This runs after clearLogFile, so the clear does not remove this record
                        // of it.
                        AppLog.log(0, "Log cleared by diagnostics screen");
                    }
                })
                .setNegativeButton(R.string.nautilus_misc_button_cancel, null).show();
    }

    private void confirmResetSettings() {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(context.getString(R.string.home_menu_reset_settings))
                .setMessage(context.getString(R.string.nautilus_misc_confirm_warning))
                .setPositiveButton(R.string.nautilus_misc_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.clearWebData(true);
                        app.showToast(app.getString(R.string.home_menu_reset_settings));
                    }
                })
                .setNegativeButton(R.string.nautilus_misc_button_cancel, null).show();
    }

    private void confirmResetDiagnostics() {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(context.getString(R.string.home_menu_reset_diagnostics))
                .setMessage(context.getString(R.string.nautilus_misc_confirm_warning))
                .setPositiveButton(R.string.nautilus_misc_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.clientState.wipeAll("diagnostics screen");
                        app.showToast(app.getString(R.string.home_menu_reset_diagnostics));
                    }
                })
                .setNegativeButton(R.string.nautilus_misc_button_cancel, null).show();
    }

    private void confirmSync() {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(context.getString(R.string.home_menu_sync))
                .setMessage(context.getString(R.string.nautilus_misc_confirm_warning))
                .setPositiveButton(R.string.nautilus_misc_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler != null) {
                            // Sync is never done here. OK only sends code 114466, and nothing
                            // happens when no Handler was supplied.
                            handler.sendEmptyMessage(114466);
                        }
                    }
                })
                .setNegativeButton(R.string.nautilus_misc_button_cancel, null).show();
    }

    /**
     * These handlers are what clickListener calls. The log and shelf handlers act at once, while
     * the other handlers first open a confirmation dialog.
     */
    private void onEmailLog() {
        emailLog();
    }

    private void onRefreshShelf() {
        refreshShelf();
    }

    private void onClearLog() {
        confirmClearLog();
    }

    private void onResetSettings() {
        confirmResetSettings();
    }

    private void onResetDiagnostics() {
        confirmResetDiagnostics();
    }

    private void onSync() {
        confirmSync();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.listview_item_2_line_text, parent, false);
        return new MenuViewHolder(root);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MenuViewHolder instances.
        bindItem((MenuViewHolder)holder, position);
    }

    public void bindItem(MenuViewHolder holder, int position) {
        // The value at this position is a string resource id, which serves both as the title and
        // as the tag passed to bind below.
        int caption = (Integer) items.get(position);
        String title = app.getString(caption);
        String subtitle = "";
        // The email-the-log row shows the log size in KB to one decimal. For example, 1536 bytes
        // shows as "(1.5 KB)". An empty log shows the no-logs text instead.
        if (caption == R.string.home_menu_clear_cache) {
            NumberFormat fmt = new DecimalFormat("#0.0");
            long size = AppLog.getLogSize();

            // A zero or negative size takes the no-logs text rather than showing "(0.0 KB)".
            if (size > 0) {
                subtitle = String.format("(%s KB)", fmt.format(size / 1024f));
            } else {
                subtitle = String.format("(%s)", context.getString(R.string.diagnostics_toast_no_logs_found));

            }
        }
        holder.bind(caption, title, subtitle, clickListener);
    }

    /*
     * define viewholder to cache row views
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private View container;

        public MenuViewHolder(View root) {
            super(root);
            container = root.findViewById(R.id.listview_item_2_line_text_container);
            titleView = root.findViewById(R.id.listview_item_2_line_text_row1);
            subtitleView = root.findViewById(R.id.listview_item_2_line_text_row2);
        }

        public void bind(int tag, String title, String subtitle, View.OnClickListener clickListener) {
            container.setOnClickListener(clickListener);
            // Boxed as an Integer because clickListener casts the tag back to Integer before
            // switching on it.
            container.setTag(Integer.valueOf(tag));

            titleView.setText(title);

            subtitleView.setText(subtitle);
            // An empty subtitle hides the second line, so every row except email-the-log shows one
            // line.
            subtitleView.setVisibility(subtitle == null || subtitle.length() == 0
                    ? View.GONE : View.VISIBLE);

        }
    }
}
