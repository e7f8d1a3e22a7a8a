// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: the orientation (s2 = setOrientation;
// 0 horizontal, 1 vertical) in which a RecyclerView lays out its rows.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    int orientation = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void s2(int orientation) {
        this.orientation = orientation;
    }
}
