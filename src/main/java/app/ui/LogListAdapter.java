/*
 * Lists the cache entries of one Roster under a summary header row and forwards button clicks to a
 * Handler as Message objects. The constructor makes sure roster.entries is loaded, and
 * getItemCount, bindItem and the click listener all index into that same list. The header sums
 * completion and bytes over the entries while holding the list's monitor, and the entry rows show
 * each entry's URL path, state and size. Each entry row's two buttons carry the row position as
 * their tag, which the listener maps back to an entry.
 */
package app.ui;

import app.offline.Roster;
import app.offline.CacheEntry;

import app.bridge.TimeFormats;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

/**
 * Row 0 is a header summarising the roster. Rows 1..n show roster.entries[position - 1], so getItemCount()
 * returns entries + 1.
 */
public class LogListAdapter extends RecyclerView.Adapter {

    protected Roster roster;

    Context context;
    NautilusApp app;
    Handler handler;
    /**
     * Button1 sends code 112211 and any other clicked view sends 114488, with the entry at
     * position - 1 as the message object. Row 0 has both buttons hidden, so a tag of 0 does not
     * arrive here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                boolean delete = v.getId() == R.id.imageview_listview_item_icon_button1;
                int position = (Integer) v.getTag();
                Message message = new Message();
                message.what = delete ? 112211
                        : 114488;
                message.obj = roster.entries.get(position-1);
                handler.sendMessage(message);
            }
        }
    };

    /**
     * A roster with no loaded entries gets them from contentStore by roster.index. The list is
     * stored on the roster itself, so later users of that roster reuse it.
     */
    public LogListAdapter(Context ctx, Roster roster, Handler handler) {
        this.context = ctx;
        app = (NautilusApp) ctx.getApplicationContext();
        this.roster = roster;
        this.handler = handler;

        if (roster.entries == null) {
            roster.entries = app.contentStore.getEntries(roster.index);
        }
    }

    @Override
    public int getItemCount() {
        return roster.entries.size()+1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LogViewHolder)holder, position);
    }

    public void bindItem(LogViewHolder holder, int position) {

        String title, subtitle = "";

        // For example, 4 entries with 3 data files totalling 2048 bytes give formatPercent(3, 4)
        // and formatFileSize(2048). Holding the list's monitor keeps the loop from running
        // alongside other code that locks the same list.
        if (position == 0) {
            title = roster.group;

            int numEntries = 0;
            int numComplete = 0;
            long numBytes = 0;

            if (roster.entries != null) {
                numEntries = roster.entries.size();

                synchronized (roster.entries) {
                    for (CacheEntry entry : roster.entries) {
                        if (entry.hasDataFile()) {
                            numComplete++;
                        }
                        numBytes += entry.bytes;
                    }
                }
            }

            subtitle = String.format("%s\t\t%s\t\t%s\t\t%s\t\t%s",
                roster.id,
                roster.version,
                roster.health,
                TimeFormats.formatPercent(numComplete, numEntries),
                TimeFormats.formatFileSize(numBytes));
        } else {
            CacheEntry entry = roster.entries.get(position - 1);
            title = Uri.parse(entry.url).getPath();
            subtitle = String.format("%s -- %s", entry.getState().name(),
                    TimeFormats.formatFileSize(entry.bytes));

        }
        // The position is also passed as the tag, so the click listener can map a button back to
        // its entry.
        holder.bind(position == 0, position, title, subtitle, clickListener);
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.listview_item_2_line_text, parent, false);
        return new LogViewHolder(root);
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageButton primaryButton;
        private ImageButton secondaryButton;
        private View container;

        public LogViewHolder(View root) {
            super(root);
            container = root.findViewById(R.id.listview_item_2_line_text_container);
            titleView = root.findViewById(R.id.listview_item_2_line_text_row1);
            subtitleView = root.findViewById(R.id.listview_item_2_line_text_row2);
            primaryButton = root.findViewById(R.id.imageview_listview_item_icon_button1);
            secondaryButton = root.findViewById(R.id.imageview_listview_item_icon_button2);
        }

        public void bind(boolean bold, int tag, String title, String subtitle,
                         View.OnClickListener clickListener) {
            titleView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            titleView.setText(title);

            subtitleView.setText(subtitle);
            // Every field and visibility is set on each bind because holders are recycled, and a
            // holder last used for the header must have its buttons shown again for an entry row.
            subtitleView.setVisibility(View.VISIBLE);

            primaryButton.setTag(Integer.valueOf(tag));
            primaryButton.setVisibility(tag == 0 ? View.GONE : View.VISIBLE);
            primaryButton.setOnClickListener(clickListener);

            secondaryButton.setTag(Integer.valueOf(tag));
            secondaryButton.setVisibility(tag == 0 ? View.GONE : View.VISIBLE);

            secondaryButton.setOnClickListener(clickListener);
        }
    }
}
