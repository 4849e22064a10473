/*
 * Lists one author's books in a three-column grid. The author name arrives as an extra and fills
 * the title. The remote list is loaded through ChapterActivity's shared loadList helper, which
 * drives the state text. Tapping a book opens its detail page by id, and onDestroy disposes the
 * load and unbinds the views.
 */
package mf.xs.xsgm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.utils.RxUtils;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.disposables.CompositeDisposable;
import mf.xs.xsgm.R;
import mf.xs.xsgm.model.remote.RemoteRepository;
import mf.xs.xsgm.ui.adapter.RecommendAdapter;

/**
 * 作者作品：这位作者的书，点击打开书籍详情
 */
public class AuthorWorksActivity extends AppCompatActivity {

    private static final String EXTRA_AUTHOR = "extra_author";

    @BindView(R.id.list_title)
    TextView mTitleTv;
    @BindView(R.id.list_state)
    TextView mStateTv;
    @BindView(R.id.list_recycler)
    RecyclerView mBookList;

    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private Unbinder mUnbinder;
    private RecommendAdapter mAdapter;
    private String mAuthor;

    public static void start(Context context, String author) {
        context.startActivity(new Intent(context, AuthorWorksActivity.class).putExtra(EXTRA_AUTHOR, author));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // Views must be bound before the title, state text and list setup below use them.
        mUnbinder = ButterKnife.bind(this);
        mAuthor = getIntent().getStringExtra(EXTRA_AUTHOR);
        // author_works is a format string that takes the author name as its argument.
        mTitleTv.setText(getString(R.string.author_works, mAuthor));

        mAdapter = new RecommendAdapter();
        mBookList.setLayoutManager(new GridLayoutManager(this, 3));
        mBookList.setAdapter(mAdapter);
        // The click reads the adapter's current item, so it follows whatever list the last load
        // put in.
        mAdapter.setOnItemClickListener((view, position) ->
                BookDetialActivity.start(this, mAdapter.getItem(position).get_id()));
        loadBooks();
    }

    private void loadBooks() {
        // The request is composed onto the main thread here because loadList subscribes directly
        // and updates views in its callbacks.
        mDisposable.add(ChapterActivity.loadList(mStateTv, mAdapter,
                RemoteRepository.getAuthorBooks(mAuthor).compose(RxUtils::applyIoToMain)));
    }

    @Override
    protected void onDestroy() {
        // Disposing before unbinding stops a late response from reaching views that are being
        // released.
        super.onDestroy();
        mDisposable.dispose();
        mUnbinder.unbind();
    }
}
