/*
 * Wraps the first child declared in XML with three generated state views: a progress bar, an error
 * panel with a reload button, and an empty panel with an add-books button. Exactly one of these
 * four views is visible at a time. The state views are built in the constructor but added only
 * after inflation, so the XML content stays at child index 0. The layout starts in loading, and
 * callers switch it with showFinish, showError or showEmpty. The reload button moves the layout
 * back to loading before calling its listener.
 */
package mf.xs.xsgm.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mf.xs.xsgm.R;

/**
 * 包着内容（XML 里的子 View）的状态布局：加载中、内容、加载失败（重新加载）、空（添加书籍）
 */
public class MyRefreshLayout extends FrameLayout {

    private View mContentView;
    private final View mLoadingView;
    private final View mErrorView;
    private final View mEmptyView;
    private OnReloadListener mReloadListener;
    private OnAddBooksListener mAddBooksListener;

    public interface OnReloadListener {
        void onReload();
    }

    public interface OnAddBooksListener {
        void onAddBooks();
    }

    public MyRefreshLayout(Context context) {
        this(context, null);
    }

    public MyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingView = new ProgressBar(context);
        // Without a listener the reload button does nothing; with one, the loading view replaces
        // the error panel before onReload runs, so the retry is shown as in progress.
        mErrorView = createStateView(R.string.shelf_load_error, R.id.refresh_reload, R.string.shelf_reload, v -> {
            if (mReloadListener != null) {
                showLoading();
                mReloadListener.onReload();
            }
        });
        // The add-books button only forwards to its listener and leaves the visible state as it
        // is.
        mEmptyView = createStateView(R.string.shelf_empty, R.id.refresh_add_books, R.string.shelf_add_books, v -> {
            if (mAddBooksListener != null) {
                mAddBooksListener.onAddBooks();
            }
        });
    }

    /**
     * Builds a centered vertical column of message and button; the button's id lets code and tests
     * find it through R.id.
     */
    private View createStateView(int textId, int buttonId, int buttonTextId, OnClickListener listener) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(getContext());
        text.setText(textId);
        layout.addView(text);
        Button button = new Button(getContext());
        button.setId(buttonId);
        button.setText(buttonTextId);
        button.setOnClickListener(listener);
        layout.addView(button);
        return layout;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This is read before the state views are added, so index 0 is the XML content; if no
        // child was declared it stays null and show() skips it.
        mContentView = getChildAt(0);
        // The state views stack above the content in this order: loading is centered at its own
        // size, while the error and empty panels fill the frame.
        addView(mLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        //内容到达前显示加载中
        showLoading();
    }

    /**
     * Every view is set, not only the chosen one, so at most one is visible afterwards; showFinish
     * with no content child hides all three state views and shows nothing.
     */
    private void show(View shown) {
        if (mContentView != null) {
            mContentView.setVisibility(shown == mContentView ? VISIBLE : GONE);
        }
        mLoadingView.setVisibility(shown == mLoadingView ? VISIBLE : GONE);
        mErrorView.setVisibility(shown == mErrorView ? VISIBLE : GONE);
        mEmptyView.setVisibility(shown == mEmptyView ? VISIBLE : GONE);
    }

    public void showLoading() {
        show(mLoadingView);
    }

    /** 加载完成，显示内容 */
    public void showFinish() {
        show(mContentView);
    }

    public void showError() {
        show(mErrorView);
    }

    public void showEmpty() {
        show(mEmptyView);
    }

    public void setOnReloadingListener(OnReloadListener listener) {
        mReloadListener = listener;
    }

    public void setOnAddBooks(OnAddBooksListener listener) {
        mAddBooksListener = listener;
    }
}
