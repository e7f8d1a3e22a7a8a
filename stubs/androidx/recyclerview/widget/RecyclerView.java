// Stand-in for androidx.recyclerview.widget.RecyclerView with its Adapter (h_2 is the name the adapters
// extend; d = getItemCount, j = onBindViewHolder, l = onCreateViewHolder, h = notifyDataSetChanged),
// ViewHolder (C_2) and LayoutManager: a LinearLayout that, whenever the adapter is set or changes, creates
// a holder for every row, binds it and lays the rows out in the layout manager's orientation.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
        for (int position = 0; position < adapter.d(); position++) {
            C_2 holder = adapter.l(this, 0);
            adapter.j(holder, position);
            addView(holder.view);
        }
    }

    public abstract static class Adapter {

        RecyclerView view;

        public abstract int d();

        public abstract void j(C_2 holder, int position);

        public abstract C_2 l(ViewGroup parent, int viewType);

        public final void h() {
            if (view != null)
                view.bindRows();
        }
    }

    public abstract static class h_2 extends Adapter {
    }

    public abstract static class C_2 {

        final View view;

        public C_2(View itemView) {
            view = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
