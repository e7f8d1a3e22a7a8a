/*
 * Shows every Roster returned by one contentStore query at construction as a row with a title, a
 * summary subtitle and two buttons. ShelfViewHolder.bind tags the row container and both buttons
 * with that row's Roster. A click turns the view id into a message code and sends the Roster to
 * the Handler. The list is not reloaded after construction.
 */
package app.ui;

import app.offline.Roster;
import app.offline.CacheEntry;

import app.bridge.TimeFormats;

import android.content.Context;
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

import java.util.List;

public class ShelfListAdapter extends RecyclerView.Adapter {
    NautilusApp app;
    Context context;
    Handler handler;
    protected List items;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };

    public ShelfListAdapter(Context ctx, Handler h) {
        this.context = ctx;
        app = (NautilusApp) ctx.getApplicationContext();
        this.handler = h;
        /*
         * prepare list of shelves
         */
        items = app.contentStore.queryRosters(null, null, null, true);
    }

    /**
     * Button1 gives 112222, button2 gives 114477, and any other view, which is the row container,
     * gives 114455. All three carry the same Roster tag.
     */
    private void handleClick(View v) {
        Roster roster = (Roster) v.getTag();
        int mesg;
        if (v.getId() == R.id.imageview_listview_item_icon_button1) {
            mesg = 112222;
        } else if (v.getId() == R.id.imageview_listview_item_icon_button2) {
            mesg = 114477;
        } else {
            mesg = 114455;
        }
        postMessage(mesg, roster);
    }

    /**
     * With no Handler the click is dropped without any feedback.
     */
    private void postMessage(int mesg, Object data) {
        if (handler != null) {
            Message m = new Message();
            m.what = mesg;
            m.obj = data;
            handler.sendMessage(m);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShelfViewHolder)holder, position);
    }

    public void bindItem(ShelfViewHolder holder, int position) {
        // The cast relies on queryRosters returning Roster elements.
        Roster roster = (Roster)items.get(position);
        holder.bind(roster, clickListener);
    }

    @Override
    public ShelfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.listview_item_2_line_text, parent, false);
        return new ShelfViewHolder(root);
    }

    public static class ShelfViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageButton primaryButton;
        private ImageButton secondaryButton;
        private View container;

        public ShelfViewHolder(View root) {
            super(root);
            container = root.findViewById(R.id.listview_item_2_line_text_container);
            titleView = root.findViewById(R.id.listview_item_2_line_text_row1);
            subtitleView = root.findViewById(R.id.listview_item_2_line_text_row2);
            primaryButton = root.findViewById(R.id.imageview_listview_item_icon_button1);
            secondaryButton = root.findViewById(R.id.imageview_listview_item_icon_button2);
        }

        public void bind(Roster roster, View.OnClickListener clickListener) {
            container.setOnClickListener(clickListener);
            container.setTag(roster);
            // Shown as "group:id".
            titleView.setText(String.format("%s:%s", roster.group, roster.id));

            // The entries are counted as in the LogListAdapter header. A roster whose entries are
            // not loaded shows 0 entries and 0 bytes.
            int numEntries = 0;
            int numComplete = 0;
            int numBytes = 0;

            if (roster.entries != null) {
                numEntries = roster.entries.size();

                // The loop runs under the list's monitor, so code that also locks the list cannot
                // change it while it is being counted.
                synchronized (roster.entries) {
                    for (CacheEntry cacheEntry : roster.entries) {
                        if (cacheEntry.hasDataFile()) {
                            numComplete++;
                        }
                        numBytes += cacheEntry.bytes;
                    }
                }
            }

            String subtitle = String.format("%s\t\t%s\t\t%s",
                roster.health,
                TimeFormats.formatPercent(numComplete, numEntries),
                TimeFormats.formatFileSize(numBytes));
            subtitleView.setText(subtitle);
            // Visibility and listeners are set again on every bind because holders are recycled
            // between rows.
            subtitleView.setVisibility(View.VISIBLE);

            primaryButton.setTag(roster);
            primaryButton.setOnClickListener(clickListener);
            primaryButton.setVisibility(View.VISIBLE);

            secondaryButton.setTag(roster);
            secondaryButton.setOnClickListener(clickListener);
            secondaryButton.setVisibility(View.VISIBLE);
        }
    }
}
