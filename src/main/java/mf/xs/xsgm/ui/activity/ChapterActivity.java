/*
 * Shows a book's chapters read through ReadActivity.chaptersOf and opens ReadActivity at the
 * tapped chapter. It keeps an activity result ready for its caller in the same shape ReadActivity
 * produces: whether the book is on the shelf and whether it is fully downloaded. The result is set
 * at creation, refreshed when the chapters load, and refreshed again when ReadActivity replies.
 * loadList is static so AuthorWorksActivity can reuse it for the same list layout.
 */
package mf.xs.xsgm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.utils.RxUtils;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import mf.xs.xsgm.R;
import mf.xs.xsgm.model.bean.BookChapterBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 目录：一本书的全部章节，点击从那一章开始阅读
 */
public class ChapterActivity extends AppCompatActivity {

    /**
     * Request code that picks out ReadActivity's reply in onActivityResult.
     */
    private static final int REQUEST_READ = 1;

    @BindView(R.id.list_title)
    TextView mTitleTv;
    @BindView(R.id.list_state)
    TextView mStateTv;
    @BindView(R.id.list_recycler)
    RecyclerView mChapterList;

    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private Unbinder mUnbinder;
    private ChapterAdapter mAdapter;

    private String mBookId;
    private CollBookBean mCollBook;
    /**
     * Starts from the caller's extra and is overwritten by ReadActivity's reply; it goes into
     * every result set here.
     */
    private boolean mIsCollected;
    /**
     * False until the chapter load or ReadActivity's reply says otherwise.
     */
    private boolean mIsDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        mUnbinder = ButterKnife.bind(this);
        // These extras use literal keys that must match the ones the caller puts in.
        mBookId = getIntent().getStringExtra("extra_book_id");
        mIsCollected = getIntent().getBooleanExtra("extra_is_collected", false);
        mCollBook = (CollBookBean) getIntent().getSerializableExtra("extra_coll_book");
        String title = getIntent().getStringExtra("extra_book_title");
        //详情还没加载出来时只有书的 ID 和书名
        if (mCollBook == null) {
            mCollBook = new CollBookBean();
            mCollBook.set_id(mBookId);
            mCollBook.setTitle(title);
        }
        mTitleTv.setText(title);
        // Setting the result right away means that closing the page before the chapters load still
        // answers, with the caller's shelf flag and not downloaded.
        answerCaller();

        mAdapter = new ChapterAdapter();
        mChapterList.setLayoutManager(new LinearLayoutManager(this));
        mChapterList.setAdapter(mAdapter);
        // The list position is passed as the chapter index, so the adapter's order must match the
        // order of the stored chapters. Every launch from here sets EXTRA_IS_RETURN_BOOKDETIAL to
        // true.
        mAdapter.setOnItemClickListener((view, position) ->
                startActivityForResult(new Intent(this, ReadActivity.class)
                        .putExtra(ReadActivity.EXTRA_COLL_BOOK, mCollBook)
                        .putExtra(ReadActivity.EXTRA_IS_COLLECTED, mIsCollected)
                        .putExtra(ReadActivity.EXTRA_IS_RETURN_BOOKDETIAL, true)
                        .putExtra(ReadActivity.EXTRA_CHAPTER, position), REQUEST_READ));
        loadChapters();
    }

    /**
     * 和阅读页一样回答详情页：是否在书架上，是否已经整本下载
     */
    private void answerCaller() {
        setResult(RESULT_OK, ReadActivity.result(mIsCollected, mIsDownloaded));
    }

    private void loadChapters() {
        // chaptersOf runs inside fromCallable, so the lookup happens on subscription under
        // applyIoToMain. doOnSuccess updates the download flag and the result before loadList's
        // callback fills the list.
        mDisposable.add(loadList(mStateTv, mAdapter, Single.fromCallable(() -> ReadActivity.chaptersOf(mBookId))
                .compose(RxUtils::applyIoToMain)
                .doOnSuccess(chapters -> {
                    mIsDownloaded = ReadActivity.isDownloaded(chapters);
                    answerCaller();
                })));
    }

    /**
     * activity_book_list 的列表：加载中、空、失败时显示状态文字
     */
    static <T> Disposable loadList(TextView stateTv, BaseRecyclerAdapter<T> adapter, Single<List<T>> source) {
        // The loading message shows before subscribing. The text then becomes the empty message,
        // is hidden, or becomes the error message. The adapter is refreshed even for an empty
        // list, which clears old items. The source must already deliver on the main thread because
        // the callbacks touch views.
        stateTv.setVisibility(View.VISIBLE);
        stateTv.setText(R.string.read_loading);
        return source.subscribe(items -> {
            adapter.refreshItems(items);
            if (items.isEmpty()) {
                stateTv.setText(R.string.read_empty);
            } else {
                stateTv.setVisibility(View.GONE);
            }
        }, e -> stateTv.setText(R.string.read_load_error));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //把阅读页的结果转给详情页
        if (requestCode == REQUEST_READ && data != null) {
            // Each flag falls back to its current value, so a reply missing one keeps it
            // unchanged. A null data, as when ReadActivity ends without a result, leaves the
            // earlier result in place.
            mIsCollected = data.getBooleanExtra(BookDetialActivity.RESULT_IS_COLLECTED, mIsCollected);
            mIsDownloaded = data.getBooleanExtra(BookDetialActivity.RESULT_IS_DOWNLOAD, mIsDownloaded);
            answerCaller();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
        mUnbinder.unbind();
    }

    static class ChapterAdapter extends BaseRecyclerAdapter<BookChapterBean> {
        @Override
        protected ItemHolder<BookChapterBean> createItemHolder() {
            return new ItemHolder<BookChapterBean>() {
                private BookChapterBean chapter;

                @Override
                public View createView(ViewGroup parent) {
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter, parent, false);
                }

                @Override
                public void setData(BookChapterBean data) {
                    // Only stores the chapter; bindView draws it afterwards, so it relies on
                    // setData being called first.
                    chapter = data;
                }

                // The cast requires item_chapter's root view to be a TextView.
                @Override
                public void bindView(View itemView) {
                    ((TextView) itemView).setText(chapter.getTitle());
                }
            };
        }
    }
}
