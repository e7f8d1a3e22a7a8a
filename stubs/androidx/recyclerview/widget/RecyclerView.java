// Stand-in for androidx.recyclerview.widget.RecyclerView with its Adapter, ViewHolder and LayoutManager: a
// LinearLayout that, whenever the adapter is set or changes, creates a holder for every row, binds it and lays
// the rows out in the layout manager's orientation.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Unlike the real RecyclerView, which creates and recycles holders only for rows on screen, this
 * stub makes and binds a new holder for every row on each adapter change, always with view type 0.
 */
public class RecyclerView extends LinearLayout {

    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.view = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.view = this;
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        bindRows();
    }

    private void bindRows() {
        removeAllViews();
        if (layoutManager instanceof LinearLayoutManager)
            setOrientation(((LinearLayoutManager) layoutManager).orientation);
        if (adapter == null)
            return;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            addView(holder.view);
        }
    }

    public abstract static class Adapter {

        RecyclerView view;

        public abstract int getItemCount();

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public final void notifyDataSetChanged() {
            if (view != null)
                view.bindRows();
        }
    }

    public abstract static class ViewHolder {

        final View view;

        public ViewHolder(View itemView) {
            view = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
