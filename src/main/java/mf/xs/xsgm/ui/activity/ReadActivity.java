/*
 * Shows one chapter of a book at a time. For an online book the chapter list comes from the
 * database or the book interface; for a local text file it is split at chapter title lines.
 * onCreate reads the book and flags from the Intent and wires the prev/next, detail and
 * add-to-shelf buttons. loadChapters then builds the list, and showChapter displays one entry,
 * fetching its body from the network when it has none. answerCaller keeps the activity result
 * current with the collected and downloaded flags, and onResume and onPause add the time the page
 * was visible to stored reading totals.
 */
package mf.xs.xsgm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.utils.PrefsHelper;
import app.utils.RxUtils;
import app.utils.ToastUtils;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.model.bean.BookChapterBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.model.remote.RemoteRepository;

/**
 * 阅读页：一次显示一章（标题和正文），上一章 / 下一章
 */
public class ReadActivity extends AppCompatActivity {

    /**
     * Intent extra keys. start puts only the book and the collected flag, so the return-to-detail
     * flag and the chapter index default to false and 0 unless another caller puts them.
     */
    public static final String EXTRA_COLL_BOOK = "extra_coll_book";
    public static final String EXTRA_IS_COLLECTED = "extra_is_collected";
    public static final String EXTRA_IS_RETURN_BOOKDETIAL = "extra_is_return_bookdetial";
    public static final String EXTRA_CHAPTER = "extra_chapter";

    //本地 txt 的章节标题行，如“第十二章 归来”
    private static final Pattern CHAPTER_TITLE = Pattern.compile("^\\s*第.{1,9}章.*$");

    @BindView(R.id.read_book_title)
    TextView mBookTitleTv;
    @BindView(R.id.read_to_shelf)
    TextView mToShelfTv;
    @BindView(R.id.read_detail)
    TextView mDetailTv;
    @BindView(R.id.read_scroll)
    ScrollView mScrollView;
    @BindView(R.id.read_chapter_title)
    TextView mChapterTitleTv;
    @BindView(R.id.read_content)
    TextView mContentTv;
    @BindView(R.id.read_prev)
    TextView mPrevTv;
    @BindView(R.id.read_next)
    TextView mNextTv;

    private final CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Request for the current chapter's body, kept apart from mDisposable so that switching
     * chapters cancels only the pending body load.
     */
    private Disposable mBodyDisposable;
    private Unbinder mUnbinder;

    private CollBookBean mCollBook;
    private boolean mIsCollected;
    private boolean mIsReturnDetial;
    /**
     * Set only by readChapters for non-local books, so it stays false for local files.
     */
    private boolean mIsDownloaded;
    /**
     * Null until loadChapters succeeds. The prev/next buttons do nothing while it is null.
     */
    private List<BookChapterBean> mChapters;
    /**
     * Index of the shown chapter in mChapters. It first holds the start chapter requested in the
     * Intent and is clamped once the list arrives.
     */
    private int mChapterIndex;
    /**
     * Time of the last onResume. onPause uses it to measure how long the page was visible.
     */
    private long mResumeTime;

    public static void start(Context context, CollBookBean collBook, boolean isCollected) {
        context.startActivity(new Intent(context, ReadActivity.class)
                .putExtra(EXTRA_COLL_BOOK, collBook)
                .putExtra(EXTRA_IS_COLLECTED, isCollected));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        mUnbinder = ButterKnife.bind(this);
        mCollBook = (CollBookBean) getIntent().getSerializableExtra(EXTRA_COLL_BOOK);
        mIsCollected = getIntent().getBooleanExtra(EXTRA_IS_COLLECTED, false);
        mIsReturnDetial = getIntent().getBooleanExtra(EXTRA_IS_RETURN_BOOKDETIAL, false);
        mChapterIndex = getIntent().getIntExtra(EXTRA_CHAPTER, 0);
        // The result is set before the null check, so even an immediate finish returns both flags:
        // collected as given in the Intent, downloaded false.
        answerCaller();
        if (mCollBook == null) {
            ToastUtils.show(getString(R.string.read_no_book));
            finish();
            return;
        }

        mBookTitleTv.setText(mCollBook.getTitle());
        setCollected(mIsCollected);
        // Only online books get the detail link, which opens the detail page by the book's id.
        mDetailTv.setVisibility(mCollBook.isLocal() ? View.GONE : View.VISIBLE);

        mPrevTv.setOnClickListener(v -> {
            if (mChapters == null) {
                return;
            }
            if (mChapterIndex > 0) {
                showChapter(mChapterIndex - 1);
            } else {
                ToastUtils.show(getString(R.string.read_first));
            }
        });
        mNextTv.setOnClickListener(v -> {
            if (mChapters == null) {
                return;
            }
            // With 10 chapters, for example, next works up to index 9; from index 9 it shows the
            // last-chapter toast instead.
            if (mChapterIndex < mChapters.size() - 1) {
                showChapter(mChapterIndex + 1);
            } else {
                ToastUtils.show(getString(R.string.read_last));
            }
        });
        mDetailTv.setOnClickListener(v -> {
            // When the page was opened from the detail page, it refreshes the result and closes
            // rather than stacking a second detail page. Otherwise the new detail page gets the
            // flag that it was opened from reading.
            if (mIsReturnDetial) {
                //从详情页进来的，直接回到详情页
                answerCaller();
                finish();
            } else {
                startActivity(new Intent(this, BookDetialActivity.class)
                        .putExtra(BookDetialActivity.EXTRA_BOOK_ID, mCollBook.get_id())
                        .putExtra(BookDetialActivity.EXTRA_IS_RETURN_READ, true));
            }
        });
        mToShelfTv.setOnClickListener(v -> {
            //和详情页一样先改状态，再在后台保存
            setCollected(true);
            mDisposable.add(Single.fromCallable(() -> {
                BookDbManager.getInstance().saveCollBook(mCollBook);
                return mCollBook;
            }).compose(RxUtils::applyIoToMain)
                    .subscribe(book -> {
                        ToastUtils.show(getString(R.string.read_add_shelf_ok));
                        //刷新书架
                        TaskJumpBean taskJumpBean = new TaskJumpBean();
                        taskJumpBean.setId(3);
                        RxBus.getInstance().post(taskJumpBean);
                    }, e -> {
                        setCollected(false);
                        ToastUtils.show(getString(R.string.read_add_shelf_failed));
                    }));
        });

        loadChapters();
    }

    private void setCollected(boolean collected) {
        mIsCollected = collected;
        mToShelfTv.setVisibility(collected ? View.GONE : View.VISIBLE);
        // Every change of the collected state goes into the activity result at once.
        answerCaller();
    }

    /**
     * 回答打开阅读页的页面：是否在书架上，是否已经整本下载
     */
    private void answerCaller() {
        setResult(RESULT_OK, result(mIsCollected, mIsDownloaded));
    }

    /** 阅读页和目录给详情页的结果 */
    static Intent result(boolean collected, boolean downloaded) {
        // Both flags are put under BookDetialActivity's result keys.
        return new Intent().putExtra(BookDetialActivity.RESULT_IS_COLLECTED, collected)
                .putExtra(BookDetialActivity.RESULT_IS_DOWNLOAD, downloaded);
    }

    /** 书的目录：数据库里存了就用数据库的，否则从书籍接口取 */
    static List<BookChapterBean> chaptersOf(String bookId) {
        List<BookChapterBean> chapters = BookDbManager.getInstance().getBookChapters(bookId);
        // An empty stored list is what triggers the remote fetch. blockingGet blocks the calling
        // thread, so this must run off the main thread, as it does inside loadChapters' Single.
        return chapters.isEmpty() ? RemoteRepository.getBookChapters(bookId).blockingGet() : chapters;
    }

    /** 整本已下载：每一章都有正文 */
    static boolean isDownloaded(List<BookChapterBean> chapters) {
        for (BookChapterBean chapter : chapters) {
            if (chapter.getBody() == null) {
                return false;
            }
        }
        // Any chapter with a null body gives false. An empty list also counts as not downloaded:
        // [] gives false, and two chapters that both have bodies give true.
        return !chapters.isEmpty();
    }

    private void loadChapters() {
        mContentTv.setText(R.string.read_loading);
        mDisposable.add(Single.fromCallable(this::readChapters)
                .compose(RxUtils::applyIoToMain)
                .subscribe(chapters -> {
                    mChapters = chapters;
                    // Called again because readChapters may have just set mIsDownloaded.
                    answerCaller();
                    if (chapters.isEmpty()) {
                        mContentTv.setText(R.string.read_empty);
                    } else {
                        // Clamps the requested index into range. With 5 chapters, index 12 shows
                        // index 4 and a negative index shows 0.
                        showChapter(Math.max(0, Math.min(mChapterIndex, chapters.size() - 1)));
                    }
                }, e -> mContentTv.setText(R.string.read_load_error)));
    }

    /**
     * 章节：本地书读文件；否则先读数据库，没有存目录时从书籍接口取
     */
    private List<BookChapterBean> readChapters() throws IOException {
        if (mCollBook.isLocal()) {
            // For a local book the cover field holds the path of the text file.
            return readLocalChapters(new File(mCollBook.getCover()));
        }
        List<BookChapterBean> chapters = chaptersOf(mCollBook.get_id());
        mIsDownloaded = isDownloaded(chapters);
        return chapters;
    }

    /**
     * 按“第…章”的行分章；没有这样的行时整个文件是一章
     */
    private List<BookChapterBean> readLocalChapters(File file) throws IOException {
        List<BookChapterBean> chapters = new ArrayList<>();
        //第一个标题之前的文字标题为空
        String title = null;
        StringBuilder body = new StringBuilder();
        // The file is read as UTF-8, and try-with-resources closes it even when reading throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (CHAPTER_TITLE.matcher(line).matches()) {
                    // A title line closes the chapter collected so far and starts a new one with
                    // the trimmed title and an empty body. The title line itself goes into no
                    // body.
                    addLocalChapter(chapters, title, body);
                    title = line.trim();
                    body.setLength(0);
                } else {
                    body.append(line).append('\n');
                }
            }
        }
        // Flushes the last chapter after the loop. For example, the lines 'intro', '第1章 A', 'x'
        // give two chapters: one titled with the book title and body 'intro\n', then '第1章 A' with
        // body 'x\n'.
        addLocalChapter(chapters, title, body);
        return chapters;
    }

    private void addLocalChapter(List<BookChapterBean> chapters, String title, StringBuilder body) {
        //第一个标题前只有空白时不算一章
        if (title == null && body.toString().trim().isEmpty()) {
            return;
        }
        // A non-null title always makes a chapter, even with an empty body. Positions count from 0
        // in file order, and untitled leading text gets the book's title.
        BookChapterBean chapter = new BookChapterBean();
        chapter.setBookId(mCollBook.get_id());
        chapter.setPosition(chapters.size());
        chapter.setTitle(title == null ? mCollBook.getTitle() : title);
        chapter.setBody(body.toString());
        chapters.add(chapter);
    }

    private void showChapter(int index) {
        mChapterIndex = index;
        // Callers pass an index already within 0..size-1. It is stored first so that prev and next
        // step from this chapter.
        BookChapterBean chapter = mChapters.get(index);
        mChapterTitleTv.setText(chapter.getTitle());
        mScrollView.scrollTo(0, 0);
        if (mBodyDisposable != null) {
            // Cancels an earlier chapter's pending body load, so its late reply cannot overwrite
            // this chapter's text.
            mBodyDisposable.dispose();
        }
        if (chapter.getBody() != null) {
            mContentTv.setText(chapter.getBody());
            return;
        }
        //正文还没下载：从书籍接口取
        mContentTv.setText(R.string.read_loading);
        mBodyDisposable = RemoteRepository.getChapterBody(chapter.getLink())
                .compose(RxUtils::applyIoToMain)
                .subscribe(body -> {
                    // The fetched body is kept on the chapter object in memory, so returning to
                    // this chapter shows it without another request.
                    chapter.setBody(body);
                    mContentTv.setText(body);
                }, e -> mContentTv.setText(R.string.read_load_error));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumeTime = System.currentTimeMillis();
    }

    /**
     * 把这次的阅读时长加到本周阅读里（秒），并通知书架刷新
     */
    @Override
    protected void onPause() {
        super.onPause();
        PrefsHelper prefs = PrefsHelper.getInstance();
        // Whole seconds visible since onResume; 95 400 ms, for example, gives 95. The seconds are
        // added to the stored total under _end_user_read.
        long seconds = (System.currentTimeMillis() - mResumeTime) / 1000;
        prefs.putLong("_end_user_read", prefs.getLong("_end_user_read", 0L) + seconds);
        // The week date is written only while the stored string is empty.
        if (prefs.getString("READ_WEEK_DATE").isEmpty()) {
            prefs.putString("READ_WEEK_DATE", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        }
        // Records the start of this visit, then posts an id-6 TaskJumpBean on RxBus.
        prefs.putLong("_start_user_read", mResumeTime);
        TaskJumpBean taskJumpBean = new TaskJumpBean();
        taskJumpBean.setId(6);
        RxBus.getInstance().post(taskJumpBean);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose cancels a chapter load or shelf save that is still running.
        mDisposable.dispose();
        if (mBodyDisposable != null) {
            mBodyDisposable.dispose();
        }
        mUnbinder.unbind();
    }
}
