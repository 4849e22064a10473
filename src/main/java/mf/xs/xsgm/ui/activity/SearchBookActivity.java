/*
 * Searches books by the trimmed text in the edit box and shows the results in a three-column grid;
 * tapping a result opens BookDetialActivity for that book's id. Each search replaces the one
 * before it: the earlier request is cancelled, and a successful reply replaces all rows, with a
 * toast when it comes back empty.
 */
package mf.xs.xsgm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import app.utils.RxUtils;
import app.utils.ToastUtils;
import io.reactivex.disposables.Disposable;
import mf.xs.xsgm.R;
import mf.xs.xsgm.model.remote.RemoteRepository;
import mf.xs.xsgm.ui.adapter.RecommendAdapter;

/**
 * 搜索：按书名或作者查书，点一本打开详情
 */
public class SearchBookActivity extends AppCompatActivity {

    private EditText mSearchEdit;
    private final RecommendAdapter mAdapter = new RecommendAdapter();
    /**
     * Holds only the latest search request, so a new search or onDestroy can cancel it.
     */
    private Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        RecyclerView list = (RecyclerView) findViewById(R.id.search_list);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((view, position) ->
                BookDetialActivity.start(this, mAdapter.getItem(position).get_id()));
        findViewById(R.id.search_btn).setOnClickListener(v -> search());
    }

    private void search() {
        String query = mSearchEdit.getText().toString().trim();
        // Input that is empty or only whitespace is rejected before any request, so the list keeps
        // its last results.
        if (query.isEmpty()) {
            ToastUtils.show("请输入书名或作者");
            return;
        }
        if (mDisposable != null) {
            // Cancels an earlier search that is still running, so a slower older reply cannot
            // overwrite newer results.
            mDisposable.dispose();
        }
        // On failure only a toast is shown, and the rows from the last successful search stay.
        mDisposable = RemoteRepository.searchBooks(query)
                .compose(RxUtils::applyIoToMain)
                .subscribe(books -> {
                    mAdapter.refreshItems(books);
                    if (books.isEmpty()) {
                        ToastUtils.show("没有找到相关书籍");
                    }
                }, e -> ToastUtils.show("搜索失败，请检查您的网络"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }
}
