/*
 * Shows one book's detail page. The presenter fetches the book's details, comments and
 * recommendations, and the view callbacks render them as cover, score stars, word count, update
 * time, tags and intro. From here the user can add the book to the shelf, queue a full download,
 * open the chapter list or the reader, or browse the author's works. Before reading, a dialog may
 * offer a reward video; the date of the last shown video is kept under "VideoDate", so once one is
 * shown that day the reader opens directly. Binding to DownloadService shows whether the book is
 * already queued, and the reader and chapter screens report collected and downloaded flags back
 * through activity results.
 */
package mf.xs.xsgm.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import mf.xs.xsgm.App;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.event.RxBusEvent;
import mf.xs.xsgm.presenter.BookDetailPresenterImpl;
import mf.xs.xsgm.presenter.contract.BookDetailContract;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.model.bean.BookDetailBean;
import mf.xs.xsgm.model.bean.BookListBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.DetialCommentBean;
import mf.xs.xsgm.model.bean.DownloadTaskBean;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.service.DownloadService;
import mf.xs.xsgm.ui.adapter.CommentAdapter;
import mf.xs.xsgm.ui.adapter.RecommendAdapter;
import mf.xs.xsgm.ui.adapter.TagAdapter;
import mf.xs.xsgm.ui.base.BaseMVPActivity;
import mf.xs.xsgm.ui.base.BaseMvpContract;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;
import app.utils.AdManager;
import app.utils.DateUtils;
import app.utils.NetworkUtils;
import app.utils.PrefsHelper;
import app.utils.RemoteConfig;
import app.utils.ToastUtils;
import mf.xs.xsgm.widget.manager.MyGridLayoutManager;
import mf.xs.xsgm.widget.refresh.MyRefreshLayout;

/**
 * 书籍详情
 */
public class BookDetialActivity extends BaseMVPActivity implements TTAdNative.RewardVideoAdListener,BookDetailContract.BookDetailView{

    /**
     * Key for the book id. start() puts it in the Intent, initActivity reads it, and it is passed
     * to refreshBookDetail and to the chapter screen.
     */
    public static final String EXTRA_BOOK_ID = "extra_book_id";
    /**
     * When true, the read button finishes this activity with a slide animation instead of starting
     * a new ReadActivity. Defaults to false when the extra is absent.
     */
    public static final String EXTRA_IS_RETURN_READ = "extra_is_return_read";
    /**
     * Result extra read in onActivityResult; it replaces mIsCollected after the reader or chapter
     * screen returns.
     */
    public static final String RESULT_IS_COLLECTED = "result_is_collected";
    /**
     * Result extra read in onActivityResult; it replaces mIsDownloaded after the reader or chapter
     * screen returns.
     */
    public static final String RESULT_IS_DOWNLOAD = "result_is_download";
    /**
     * Shared request code for both ReadActivity and ChapterActivity, so onActivityResult handles
     * results from both screens the same way.
     */
    private static final int REQUEST_READ = 1;

    /**
     * ButterKnife fills these fields from the layout returned by getLayoutId.
     */
    @BindView(R.id.detial_top_bgll)
    LinearLayout mTopBgLl;
    @BindView(R.id.bookdetial_left)
    ImageView mbackImg;
    @BindView(R.id.top_bg_img)
    ImageView mTopImg;
    @BindView(R.id.detial_cover)
    ImageView mBookCoverImg;
    @BindView(R.id.detial_title)
    TextView mBookTitleTv;
    @BindView(R.id.detial_author)
    TextView mBookAuthorTv;
    @BindView(R.id.detial_tag)
    TextView mBookTagTv;
    @BindView(R.id.detial_word_count)
    TextView mBookWordCountTv;
    @BindView(R.id.detial_price)
    TextView mBookPriceTv;
    @BindView(R.id.detial_score)
    TextView mBookScoreTv;
    @BindView(R.id.detial_score_number)
    TextView mBookScoreNumberTv;
    /**
     * showBookDetail reads children 0 to 4 of this layout as the five rating stars, so it must
     * hold at least five children.
     */
    @BindView(R.id.detial_stars)
    LinearLayout mBookStarsLl;
    @BindView(R.id.detial_retain)
    TextView mBookRetainTv;
    @BindView(R.id.detial_day_word_number)
    TextView mDayWordNumber;
    @BindView(R.id.detial_update_time)
    TextView mUpdateTime;
    @BindView(R.id.detial_newly_chapter)
    TextView mNewlyChapter;
    @BindView(R.id.detial_tags_list)
    RecyclerView mTagsList;
    @BindView(R.id.detial_intro)
    TextView mBookInroTv;
    @BindView(R.id.detial_intro_show)
    ImageView mIntroShowImg;
    @BindView(R.id.detial_to_chapter)
    ImageView mToChapterImg;
    @BindView(R.id.detial_last_chapter)
    TextView mLastChapterTv;
    @BindView(R.id.detial_comments)
    RecyclerView mHotCommentList;
    @BindView(R.id.detial_recomment)
    RecyclerView mRecommendList;
    @BindView(R.id.detial_refresh)
    MyRefreshLayout myRefreshLayout;

    @BindView(R.id.detial_read)//开始阅读
            ImageView mReadImg;
    @BindView(R.id.detial_toshelf)//加入书架
            ImageView mToshelfImg;
    @BindView(R.id.detial_down_ic)//下载
            ImageView mDownIv;
    @BindView(R.id.detial_download)
    ImageView mDownloadImg;
    @BindView(R.id.detial_toshelf_rl)
    RelativeLayout mToshelRl;
    @BindView(R.id.detial_download_rl)
    RelativeLayout mDownRl;
    @BindView(R.id.detial_chapters)
    TextView mBookChaptersTv;
    @BindView(R.id.detial_chapter_ll)
    RelativeLayout mChapterLl;
    @BindView(R.id.detial_btn)
    LinearLayout mBtnbtm;
    @BindView(R.id.detial_comment_ll)
    RelativeLayout mCommentLl;
    @BindView(R.id.detial_intro_rl)
    RelativeLayout mIntroRl;
    @BindView(R.id.detial_recommend_ll)
    RelativeLayout mRecommendll;

    private CommentAdapter mCommentAdapter;
    private RecommendAdapter mRecommendAdapter;
    private TagAdapter mTagAdapter;

    /**
     * The shelf record for this book. showBookDetail loads it from BookDbManager, or builds it
     * from the detail bean if none is stored, and it is null before that. It is passed to the
     * presenter for shelf and download calls and to the reader and chapter intents.
     */
    private CollBookBean mCollBook;
    private String mBookId;
    private String mBookTitle;
    /**
     * Snapshot of the download service's task list. showBookDetail rescans it, so the download
     * icon is right whichever of the service connection and the detail response arrives first.
     */
    private List<DownloadTaskBean> mDownloadTasks;
    private ServiceConnection mServiceConnection;
    private DownloadService.DownloadBinder mDownloadBinder;

    /**
     * Set by the database lookup, by the shelf click, or by a returned activity result. It decides
     * the shelf icon and is forwarded to the reader and chapter screens.
     */
    private boolean mIsCollected = false;
    private boolean mIsIntroExpanded = false;
    private boolean mIsDownloaded = false;
    private boolean mIsReturnRead = false;
    /**
     * Changed only by the presenter through enableReading and disableReading. When false, the read
     * paths show a failure toast instead of opening the reader.
     */
    private boolean mCanRead = true;
    /**
     * Copied from the bean's forbid-for-free flag. It blocks the chapter list unless the
     * "SOS_HIDE" preference is true.
     */
    private boolean mIsForbidForFree = false;
    private boolean mIsVideoClosed = false;
    /**
     * Becomes true when the reward ad closes. After that, the read button no longer offers the
     * video dialog for the rest of this activity's life.
     */
    private boolean mIsAdClosed = false;//广告是否关闭
    /**
     * Set on load or playback errors and cleared when an ad is shown.
     */
    private boolean mIsVideoError = false;

    private RemoteConfig mAppConfig;
    private PrefsHelper mPreferences;

    //1.封装调用方法
    public static void start(Context context, String bookId) {
        // Builds the Intent for a detail page. A recommendation click also uses it, to open a new
        // detail page on top of this one.
        Intent intent = new Intent(context, BookDetialActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        context.startActivity(intent);
    }

//    创建Presenter对象
    @Override
    protected BaseMvpContract.BasePresenter getPresenter(){
        return createPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bookdetial;
    }

    protected BookDetailContract.BookDetailPresenter createPresenter() {
        return new BookDetailPresenterImpl();
    }

    @Override
    protected void initActivity(Bundle savedInstanceState) {
        // Ad loading has to wait for the permission check on Android 6.0 and above. On older
        // versions the permissions come with the install, so the ad loads at once.
        super.initActivity(savedInstanceState);
        mAppConfig = RemoteConfig.getInstance();
        mPreferences = PrefsHelper.getInstance();
        //接收传过来的书籍ID
        mBookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        mIsReturnRead = getIntent().getBooleanExtra(EXTRA_IS_RETURN_READ, false);

        // The ad loader must exist before loadRewardAd, which both branches below can reach.
        mAdNative = AdManager.get(this).createAdNative(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsIfNeeded();
        } else {
            loadRewardAd();
        }
    }

    /**
     * Requests one vertical reward video, only when the remote config has the feature on. The SDK
     * answers through this activity's onRewardVideoAdLoad or onError.
     */
    private void loadRewardAd(){
        //打开激励视频广告
        if (mAppConfig.isRewardVideoOpen()) {
            AdSlot adSlot = new AdSlot.Builder()
//                            位置ID
                    .setCodeId("YOUR_REWARD_VIDEO_CODE_ID")
                    .setImageAcceptedSize(846, 1002)
                    .setOrientation(TTAdConstant.VERTICAL)
                    .build();
            mAdNative.loadRewardVideoAd(adSlot, this);
        }
    }

    /**
     * Collects only the phone-state and storage permissions not yet granted. If none are missing,
     * the ad loads at once; otherwise the system dialog opens with request code 1024.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsIfNeeded() {
        //仅仅获取权限列表中没有授予的权限
        List permissionList = new ArrayList();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionList.size() == 0) {
            loadRewardAd();
            return;
        }
        String[] permissions = new String[permissionList.size()];
        permissionList.toArray(permissions);
        requestPermissions(permissions, 1024);
    }

    /**
     * Loads the ad after any permission answer, whatever the request code and whether or not each
     * permission was granted. A denial therefore does not stop ad loading.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           loadRewardAd();
    }

    //初始化视图
    @Override
    protected void initViews() {
        super.initViews();
        initRecyclerViews();
    }

    //在initViews()中调用
    private void initRecyclerViews() {
        mCommentAdapter = new CommentAdapter();
        mHotCommentList.setLayoutManager(new LinearLayoutManager(this));
        mHotCommentList.setAdapter(mCommentAdapter);

        mRecommendAdapter = new RecommendAdapter();
        mRecommendList.setLayoutManager(new GridLayoutManager(this, 4));
        mRecommendList.setAdapter(mRecommendAdapter);

        mTagAdapter = new TagAdapter();
        mTagsList.setLayoutManager(new MyGridLayoutManager(this, 5));
        mTagsList.setAdapter(mTagAdapter);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
//       返回
        mbackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        // Queues the whole book for download only on the first tap. The flag and the "have" icon
        // are set at once, and the service-connection scan also sets them for books already
        // queued. mCollBook is filled by showBookDetail.
        mDownRl.setOnClickListener(v->{
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "下载全本");
            MobclickAgent.onEvent(App.getContext(), "Detailspage", map);

            if (!mIsDownloaded){
                ((BookDetailContract.BookDetailPresenter) mPresenter).downloadBook(mCollBook);
                mIsDownloaded = true;
                mDownloadImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookdetial_down_have));
            }
        });
//        RecyclerViews 的子项点击事件
        mRecommendAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                BookDetialActivity.start(BookDetialActivity.this, mRecommendAdapter.getItem(position).get_id());
                Log.d("1111","推荐的书的ID："+mRecommendAdapter.getItem(position).get_id());
            }
        });
//        开始阅读
        mReadImg.setOnClickListener(v->{
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "免费阅读");
            MobclickAgent.onEvent(App.getContext(), "Detailspage", map);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            Date d = new Date(System.currentTimeMillis());
            String videoDate = dateFormat.format(d);
            // The stored date is written in showVideoDialog when the ad starts playing, not when
            // the reward is verified.
            if (mPreferences.getString("VideoDate").equals(videoDate)) {
                if (mIsReturnRead) {
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    BookDetialActivity.this.finish();
                } else if (mCanRead) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        // Starts the reader for a result with the collected flag, the shelf record
                        // and a marker saying it was opened from this page, so onActivityResult
                        // can update the icons.
                        startActivityForResult(new Intent(this, ReadActivity.class).putExtra("extra_is_collected", mIsCollected)
                                .putExtra("extra_is_return_bookdetial", true).putExtra("extra_coll_book", mCollBook), REQUEST_READ);
                    } else {
                        ToastUtils.show("请检查您的网络");
                    }
                } else {
                    ToastUtils.show("读取信息失败");
                }
            }else {
                if (mAppConfig.isRewardVideoOpen() && mRewardVideoAd != null && !mIsAdClosed){
                    showVideoDialog();
                }else {
                    if (mIsReturnRead) {
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                        BookDetialActivity.this.finish();
                    } else if (mCanRead) {
                        if (NetworkUtils.isNetworkAvailable()) {
                            startActivityForResult(new Intent(this, ReadActivity.class).putExtra("extra_is_collected", mIsCollected)
                                    .putExtra("extra_is_return_bookdetial", true).putExtra("extra_coll_book", mCollBook), REQUEST_READ);
                        } else {
                            ToastUtils.show("请检查您的网络");
                        }
                    } else {
                        ToastUtils.show("读取信息失败");
                    }

                    if (mAppConfig.isRewardVideoOpen()){}
                }
            }

        });
//        加入书架
        mToshelRl.setOnClickListener(v->{
            HashMap<String, String> map = new HashMap<>();
            map.put("type","加入书架");
            MobclickAgent.onEvent(App.getContext(), "Detailspage", map);

            // Adds the book to the shelf only once. The icon and flag change before the presenter
            // reports success or failure; a failure turns them back. A TaskJumpBean with id 3 is
            // posted on RxBus for other subscribers.
            if (!mIsCollected) {
                mToshelfImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_detial_in_bkshelf));
                mIsCollected = true;
                ((BookDetailContract.BookDetailPresenter) mPresenter).addToBookShelf(mCollBook);
                TaskJumpBean taskJumpBean=new TaskJumpBean();
                taskJumpBean.setId(3);
                RxBus.getInstance().post(taskJumpBean);
            }
        });
//        点击进入所有章节
        mChapterLl.setOnClickListener(v->{
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "目录");
            MobclickAgent.onEvent(App.getContext(), "Detailspage", map);
                if (mPreferences.getBoolean("SOS_HIDE", false)) {
                    startActivityForResult(new Intent(this, ChapterActivity.class).putExtra("extra_book_id", mBookId)
                            .putExtra("extra_is_collected", mIsCollected).putExtra("extra_coll_book", mCollBook)
                            .putExtra("extra_book_title", mBookTitle), REQUEST_READ);
                } else {
                    if (mIsForbidForFree) {
                        ToastUtils.show("此书暂不支持阅读");
                    } else {
                        startActivityForResult(new Intent(this, ChapterActivity.class).putExtra("extra_book_id", mBookId)
                                .putExtra("extra_is_collected", mIsCollected).putExtra("extra_coll_book", mCollBook)
                                .putExtra("extra_book_title", mBookTitle), REQUEST_READ);
                    }
                }
        });
//        作者作品
        mBookAuthorTv.setOnClickListener(v->{
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "作者");
            MobclickAgent.onEvent(App.getContext(), "Detailspage", map);
            // mBookAuthor is null until showBookDetail has run.
            AuthorWorksActivity.start(this, mBookAuthor);
        });
//        内容简述
        mIntroRl.setOnClickListener(v->{
            if (mBookInroTv.getText().toString().length() >= 145) {
                mIntroShowImg.setVisibility(View.VISIBLE);
                if (mIsIntroExpanded) {
                    mBookInroTv.setMaxLines(4);
                    mIsIntroExpanded = false;

                    mIntroShowImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookdetial_up));
                }else {
                    mBookInroTv.setMaxLines(8);
                    mIsIntroExpanded = true;

                    mIntroShowImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookdetial_shang));
                }
            }else {
                mIntroShowImg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Created in initActivity and kept for the activity's lifetime so loadRewardAd can use it
     * after the permission callback.
     */
    private TTAdNative mAdNative;
    /**
     * Holds the loaded ad until it is shown. It is then set to null, so each loaded ad plays at
     * most once and is never reloaded here.
     */
    private TTRewardVideoAd mRewardVideoAd;
    /**
     * Shows a full-screen dialog with a transparent background at 0.7 alpha, offering a reward
     * video before reading. Close only dismisses it. Play shows the ad if one is still held and
     * records today's date; if no ad is held, it runs the usual reading path. After an ad is shown
     * the dialog closes without opening the reader, and the next read tap goes straight in because
     * the dates now match.
     */
    private void showVideoDialog() {
        Dialog videoTips = new Dialog(BookDetialActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);
        videoTips.requestWindowFeature(Window.FEATURE_NO_TITLE);
        videoTips.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Window window = videoTips.getWindow();

        View view = View.inflate(BookDetialActivity.this, R.layout.dialog_detial_video, null);
        window.setContentView(view);
        videoTips.setCanceledOnTouchOutside(true);
        videoTips.show();

        // The window size and alpha are set after show(), on the dialog's window attributes.
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.alpha = 0.7f;
        window.setAttributes(p);

        ImageView close = (ImageView) view.findViewById(R.id.dialog_close_video);
        TextView confirmTv = (TextView) view.findViewById(R.id.dialog_video_play);

        close.setOnClickListener(v -> {
            mIsVideoClosed = true;
            videoTips.dismiss();
        });

        confirmTv.setOnClickListener(v -> {
            mIsVideoClosed = false;
            if(mRewardVideoAd != null){

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                Date d = new Date(System.currentTimeMillis());
                String videoDate = dateFormat.format(d);

                Log.d("1111" , "Date获取当前日期时间" + dateFormat.format(d));

                mRewardVideoAd.showRewardVideoAd(BookDetialActivity.this);
                mRewardVideoAd = null;

                // Stores the formatted date the read click compares against, so the dialog is
                // skipped for the rest of that calendar day.
                mPreferences.putString("VideoDate" , videoDate);
            }else if (mIsReturnRead) {
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                BookDetialActivity.this.finish();
            } else if (mCanRead) {
                if (NetworkUtils.isNetworkAvailable()) {
                    startActivityForResult(new Intent(BookDetialActivity.this, ReadActivity.class).putExtra("extra_is_collected", mIsCollected)
                            .putExtra("extra_is_return_bookdetial", true).putExtra("extra_coll_book", mCollBook), REQUEST_READ);
                } else {
                    ToastUtils.show("请检查您的网络");
                }
            } else {
                ToastUtils.show("读取信息失败");
            }
            videoTips.dismiss();
        });
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * Finishes this page. It is shared by the back arrow and the system back button.
     */
    private void exitPage(){
        BookDetialActivity.this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("1111" , "detial:onresume");
    }
    /**
     * 调用presenter的方法
     */
    @Override
    protected void initData() {
        super.initData();
        // On connection, keeps the service's task list and marks the book as downloaded when any
        // task has the same book id. The scan compares each task's id against mBookId, so a task
        // with a null book id would throw.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mDownloadBinder = (DownloadService.DownloadBinder) service;
                mDownloadTasks = mDownloadBinder.getDownloadTaskList();
                for (int i = 0 ; i < mDownloadBinder.getDownloadTaskList().size() ; i++) {
                    if (mDownloadBinder.getDownloadTaskList().get(i).getBookId().equals(mBookId)) {
                        mIsDownloaded = true;
                        mDownloadImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookdetial_down_have));
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Creating the service here lets the download state be known even when no download is
        // running. The matching unbindService is in onDestroy.
        bindService(new Intent(BookDetialActivity.this ,DownloadService.class), mServiceConnection, BIND_AUTO_CREATE);
        //订阅书籍活动
        addDisposable(RxBus.getInstance().toObservable(RxBusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventActivity -> {
                }));

        ((BookDetailContract.BookDetailPresenter) mPresenter).refreshBookDetail(mBookId);

        // A reload from the error state repeats the same detail request for the same id.
        myRefreshLayout.setOnReloadingListener(new MyRefreshLayout.OnReloadListener() {
            @Override
            public void onReload() {
                ((BookDetailContract.BookDetailPresenter) mPresenter).refreshBookDetail(mBookId);
            }
        });
    }

    /**
     * Shows the refresh layout's error state. showBookDetail calls showFinish when data arrives,
     * which leaves that state.
     */
    @Override
    public void hideLoading() {
        myRefreshLayout.showError();
    }

    @Override
    public void onEmptyResult() {
    }

    private String mBookAuthor;
    @Override
    public void showBookDetail(BookDetailBean bean) {
        mBookAuthor = bean.getAuthor();
        mBookTitle = bean.getTitle();

        // The bean's cover path is added to a fixed image host and center-cropped into the cover
        // view.
        Glide.with(this).load("http://statics.zhuishushenqi.com" + bean.getCover()).centerCrop().into(mBookCoverImg);
        mBookTitleTv.setText(bean.getTitle());
        mBookAuthorTv.setText(bean.getAuthor());
        mBookTagTv.setText(bean.getMajorCate());
        // Counts above 10000 are shown in units of ten thousand with one decimal. For example,
        // 1234567 gives "123.5万字"; exactly 10000 shows as "10000字".
        if (bean.getWordCount() > 10000) {
            String wordCount = String.format("%.1f", bean.getWordCount() / 10000f);
            mBookWordCountTv.setText(wordCount + "万字");
        }else {
            mBookWordCountTv.setText(bean.getWordCount() + "字");
        }

        // The struck-through price is the word count times 0.00005, truncated to an int. For
        // example, 1234567 words gives 61.728, shown as 61.
        int price = (int) (bean.getWordCount() * 0.00005);
        mBookPriceTv.setText("原价格：" + price + "元");
        mBookPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // The score comes as text. Float.valueOf throws NumberFormatException if the text is not
        // numeric.
        String score = String.format("%.1f", Float.valueOf(bean.getSocre()));
        mBookScoreTv.setText(score);
        //评分星星
        float scoreValue = Float.valueOf(bean.getSocre());
        if (scoreValue > 9.5){
            Log.d("1111" , "fff:" + scoreValue + "f2>9");
                for (int i = 0 ; i < mBookStarsLl.getChildCount() ; i++) {
                    mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
            }
        }else if (scoreValue >= 9){
            mBookStarsLl.getChildAt(4).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_half));
            for (int i = 0 ; i < 4 ; i++){
                mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
            }
        }
        if (9.0f > scoreValue){
            mBookStarsLl.getChildAt(4).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_gray));
            if (scoreValue >= 8){
                for (int i = 0 ; i < 4 ; i++){
                    mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
                }
            }else if (scoreValue >= 7){
                mBookStarsLl.getChildAt(3).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_half));
                for (int i = 0 ; i < 3 ; i++){
                    mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
                }
            }else if (scoreValue >= 5){
                mBookStarsLl.getChildAt(3).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_gray));
                if (scoreValue >= 6){
                    mBookStarsLl.getChildAt(2).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
                }else {
                    mBookStarsLl.getChildAt(2).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_half));
                }
                for (int i = 0 ; i < 2 ; i++){
                    mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
                }
            }else if (scoreValue >= 3){
                for (int i = 2 ; i < 5 ; i++){
                    mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_gray));
                }
                if (scoreValue >= 4){
                    mBookStarsLl.getChildAt(1).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
                }else {
                    mBookStarsLl.getChildAt(1).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_half));
                }
                mBookStarsLl.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
            }else {
                for (int i = 1 ; i < 5 ; i++){
                    mBookStarsLl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_gray));
                }
                if (scoreValue >= 2){
                    mBookStarsLl.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_all));
                }else {
                    mBookStarsLl.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.ic_guide3_star_half));
                }
            }
        }

        mBookScoreNumberTv.setText(bean.getScoreCount() + "人参与评论");
        mBookRetainTv.setText(bean.getRetentionRatio() + "%");
        mDayWordNumber.setText(bean.getLatelyFollower() + "");

        //更新时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ,Locale.CHINESE);
        //时间为UTC时间
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = df.parse(bean.getUpdated());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A formatTimeAgo result of "0" hides the update line; any other result is shown with the
        // update suffix.
        if(DateUtils.formatTimeAgo(date).equals("0")){
            mUpdateTime.setVisibility(View.GONE);
        }else {
            mUpdateTime.setVisibility(View.VISIBLE);
            mUpdateTime.setText(DateUtils.formatTimeAgo(date) + "更新");
        }

        mNewlyChapter.setText(bean.getLastChapter());
        // The tag grid is shown only for a non-null, non-empty tag list.
        if (bean.getTags() != null && bean.getTags().size() > 0) {
            mTagsList.setVisibility(View.VISIBLE);
            mTagAdapter.refreshItems(bean.getTags());
        } else {
            mTagsList.setVisibility(View.GONE);
        }

        mBookInroTv.setText(bean.getLongIntro());
        // Uses the same 145-character threshold as the intro click handler, so the arrow's first
        // visibility agrees with the toggle.
        if (mBookInroTv.getText().toString().length() >= 145) {
            mIntroShowImg.setVisibility(View.VISIBLE);
        }else {
            mIntroShowImg.setVisibility(View.GONE);
        }


        // A book already in the local database counts as collected and keeps its stored record.
        // Otherwise a new record is built from the bean and the icon shows "add to shelf".
        mCollBook = BookDbManager.getInstance().getCollBook(bean.get_id());
        if (mCollBook != null) {
            mIsCollected = true;
            mToshelfImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_detial_in_bkshelf));
        }else {
            mCollBook = bean.getCollBookBean();
            mToshelfImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_detial_to_bkshelf));
        }
        // A record without an id gets the id from the launching Intent, so later shelf, download
        // and reader calls carry it.
        if (mCollBook.get_id() == null){
            mCollBook.set_id(mBookId);
        }

        // Repeats the download scan for the case where the service connected before the details
        // arrived. onServiceConnected covers the opposite order.
        if (mDownloadTasks != null && mDownloadTasks.size() > 0) {
            for (int i = 0 ; i< mDownloadTasks.size() ; i++) {
                if (mDownloadTasks.get(i).getBookId().equals(mBookId)) {
                    mIsDownloaded = true;
                    mDownloadImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookdetial_down_have));
                }
            }
        }
        // When the remote config's audit flag is on, books forbidden for free hide the bottom
        // button bar. Otherwise the bar's visibility is left unchanged.
        mIsForbidForFree = bean.isForbidForFreeApp();
        if (mAppConfig.isAuditXiaoMi()) {
            if (bean.isForbidForFreeApp()) {
                mBtnbtm.setVisibility(View.GONE);
            } else {
                mBtnbtm.setVisibility(View.VISIBLE);
            }
        }
        myRefreshLayout.showFinish();
    }

    /**
     * The comment section is hidden when the list is empty, but the adapter is refreshed in both
     * cases.
     */
    @Override
    public void showComments(List<DetialCommentBean> comments) {
        if (comments.size() > 0) {
            mCommentLl.setVisibility(View.VISIBLE);
        } else {
            mCommentLl.setVisibility(View.GONE);
        }
        mCommentAdapter.refreshItems(comments);
    }

    /**
     * The section is hidden for an empty list. At most 8 recommendations are shown, picked at
     * random when there are at least that many.
     */
    @Override
    public void showRecommendations(List<BookListBean> books) {
        if (books.size() > 0) {
            mRecommendll.setVisibility(View.VISIBLE);
        } else {
            mRecommendll.setVisibility(View.GONE);
        }
        mRecommendAdapter.refreshItems(pickRandomBooks(books, 8));
    }

    /**
     * 随机选取 count 本不重复的书籍
     */
    public static List pickRandomBooks(List<BookListBean> books, int count) {
        if (books.size() >= count) {
            Random random = new Random();
            List<String> pickedIndexes = new ArrayList<>();
            List<BookListBean> beans = new ArrayList<>();
            int i = 0;
            while (i < count) {
                int num = random.nextInt(books.size());
                if (!pickedIndexes.contains("" + num)) {
                    pickedIndexes.add("" + num);
                    beans.add(books.get(num));
                } else {
                    i--;
                }
                i++;
            }
            books = beans;
        }
        return books;
    }

    @Override
    public void onLoadStart() {

    }

    /**
     * Reverses the icon and flag that the shelf click set before the presenter answered, so the
     * user can tap again.
     */
    @Override
    public void onAddShelfFailed() {
        mIsCollected = false;
        mToshelfImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_detial_to_bkshelf));
        ToastUtils.show("加入书架失败！");
    }

    @Override
    public void onAddShelfSucceeded() {
        ToastUtils.show("成功加入书架！");
    }

    @Override
    public void onNoData() {

    }

    /**
     * Called by the presenter. While false, the read paths show the failure toast instead of
     * starting the reader.
     */
    @Override
    public void disableReading() {
        mCanRead = false;
    }

    @Override
    public void enableReading() {
        mCanRead = true;
    }

    /**
     * Matches the bindService call in initData, so the connection does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    /**
     * Handles results from both the reader and the chapter screen. With data present, both flags
     * are replaced, and a missing extra counts as false. Without data the flags keep their values.
     * Only a true flag changes an icon here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_READ) {
            if (data != null) {
                mIsCollected = data.getBooleanExtra(RESULT_IS_COLLECTED, false);
                mIsDownloaded = data.getBooleanExtra(RESULT_IS_DOWNLOAD, false);
            }
            if (mIsCollected) {
                mToshelfImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_detial_in_bkshelf));
            }
            Log.d("1111", "detial:" + requestCode + " collect:" + mIsCollected);
            if (mIsDownloaded) {
                mDownloadImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookdetial_down_have));
            }
        }
    }

    /**
     * Ad load failure callback. mRewardVideoAd stays null, so read taps skip the dialog.
     */
    @Override
    public void onError(int i, String s) {
        mIsVideoError = true;
        Log.d("1111" ,"video:erroe " + i + " " + s);
    }

    /**
     * Keeps the loaded ad for showVideoDialog and attaches its playback callbacks. Showing and
     * clicking are logged as "video" analytics events, a close sets mIsAdClosed, and a playback
     * error sets mIsVideoError.
     */
    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
        mRewardVideoAd = ttRewardVideoAd;
        mRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                mIsVideoError = false;
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "展示-激励视频");
                MobclickAgent.onEvent(App.getContext(), "video", map);
            }

            @Override
            public void onAdVideoBarClick() {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "点击-激励视频");
                MobclickAgent.onEvent(App.getContext(), "video", map);
            }

            @Override
            public void onAdClose() {
                mIsAdClosed = true;
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError() {
                mIsVideoError = true;
            }

            @Override
            public void onRewardVerify(boolean b, int i, String s) {

            }
        });
    }

    /**
     * The cached callback is not needed, because the ad is kept as soon as onRewardVideoAdLoad
     * delivers it.
     */
    @Override
    public void onRewardVideoCached() {
    }
}
