package mf.xs.xsgm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.utils.RxUtils;
import app.utils.ToastUtils;
import io.reactivex.disposables.Disposable;
import mf.xs.xsgm.R;
import mf.xs.xsgm.model.bean.BookListBean;
import mf.xs.xsgm.model.remote.RemoteRepository;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 搜索：按书名或作者查书，点一本打开详情
 */
public class SearchBookActivity extends AppCompatActivity {

    private EditText mSearchEdit;
    private final SearchAdapter mAdapter = new SearchAdapter();
    private Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        RecyclerView list = (RecyclerView) findViewById(R.id.search_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((view, position) ->
                BookDetialActivity.start(this, mAdapter.getItem(position).get_id()));
        findViewById(R.id.search_btn).setOnClickListener(v -> search());
        mSearchEdit.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
    }

    private void search() {
        String query = mSearchEdit.getText().toString().trim();
        if (query.isEmpty()) {
            ToastUtils.show("请输入书名或作者");
            return;
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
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

    static class SearchAdapter extends BaseRecyclerAdapter<BookListBean> {
        @Override
        protected ItemHolder<BookListBean> createItemHolder() {
            return new ItemHolder<BookListBean>() {
                private BookListBean book;

                @Override
                public View createView(ViewGroup parent) {
                    return LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.simple_list_item_2, parent, false);
                }

                @Override
                public void setData(BookListBean data) {
                    book = data;
                }

                @Override
                public void bindView(View itemView) {
                    ((TextView) itemView.findViewById(android.R.id.text1)).setText(book.getTitle());
                    ((TextView) itemView.findViewById(android.R.id.text2)).setText(book.getAuthor());
                }
            };
        }
    }
}
