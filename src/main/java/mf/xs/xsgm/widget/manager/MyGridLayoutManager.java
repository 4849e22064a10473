/*
 * A GridLayoutManager with vertical scrolling turned off, so the RecyclerView does not scroll
 * itself and a scrolling parent moves the whole grid.
 */
package mf.xs.xsgm.widget.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 不能竖直滚动的网格，放在可滚动的页面里，由页面滚动
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
