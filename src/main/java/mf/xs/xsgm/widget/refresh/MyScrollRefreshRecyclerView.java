/*
 * A SwipeRefreshLayout that creates its own full-size RecyclerView as its child and forwards the
 * layout manager and adapter to it. The pull indicator uses the primary color.
 */
package mf.xs.xsgm.widget.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import mf.xs.xsgm.R;

/**
 * 可下拉刷新的列表
 */
public class MyScrollRefreshRecyclerView extends SwipeRefreshLayout {

    private final RecyclerView mRecyclerView;

    public MyScrollRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public MyScrollRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        // The list is added in the constructor, before any children declared in XML.
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setColorSchemeResources(R.color.colorPrimary);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    /** 结束下拉刷新 */
    public void finishRefresh() {
        // Hides the spinner that a pull started; the spinner does not stop on its own, so callers
        // call this once their refresh ends.
        setRefreshing(false);
    }
}
