/*
 * Shows the user's bookshelf as a three-column grid or a list, driven by BookShelfPresenter, and
 * mixes in a book-cover ad as an adapter header plus a one-line text banner above the list.
 * initView reads prefs and remote settings, builds the popup menu and both adapters, then starts
 * ad requests; initListeners and initRxListeners wire item clicks, the popup menu, bus events and
 * refresh gestures. The presenter answers through the View callbacks near the end, which hand the
 * same book list to both adapters with any pinned book moved to the front. Ad results arrive
 * asynchronously from one of three sources picked per slot and land in the shared fields
 * bookAdInfo and topAdInfo, which the header holders read when they build their views. Pinning,
 * deleting, importing and mode switching write to BookDbManager or prefs and then reload through
 * the presenter.
 */
package mf.xs.xsgm.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mf.xs.xsgm.App;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.presenter.BookShelfPresenter;
import mf.xs.xsgm.presenter.contract.BookShelfContract;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.model.bean.ADInfoBean;
import mf.xs.xsgm.model.bean.BookShelfTopBookInfoBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.ui.activity.ADWebActivity;
import mf.xs.xsgm.ui.activity.BookDetialActivity;
import mf.xs.xsgm.ui.activity.FileSystemActivity;
import mf.xs.xsgm.ui.activity.ManageBookActivity;
import mf.xs.xsgm.ui.activity.ReadActivity;
import mf.xs.xsgm.ui.activity.SearchBookActivity;
import mf.xs.xsgm.ui.adapter.BookGridAdapter;
import mf.xs.xsgm.ui.adapter.BookListAdapter;
import mf.xs.xsgm.ui.base.BaseMVPFragment;
import mf.xs.xsgm.ui.base.BaseMvpContract;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;
import mf.xs.xsgm.ui.base.adapter.ItemListeners;
import static app.utils.DisplayUtils.getStatusBarHeight;

import app.utils.AdHelper;
import app.utils.AdManager;
import app.utils.DateUtils;
import app.utils.PrefsHelper;
import app.utils.RemoteConfig;
import app.utils.StatusBarUtils;
import app.utils.ToastUtils;
import mf.xs.xsgm.widget.refresh.MyRefreshLayout;
import mf.xs.xsgm.widget.refresh.MyScrollRefreshRecyclerView;

/**
 * Acts as the NativeAD listener only for nativeAdSecond, the banner request, because the cover
 * request in loadNativeAd passes its own anonymous listener; the onADLoaded of this class
 * therefore handles banner results.
 */
public class BookSelfFragment extends BaseMVPFragment
        implements NativeAD.NativeAdListener, BookShelfContract.View {


    //-------------------view
    private PopupWindow moreMenu;
    /**
     * Views of the popup more-menu and of the long-press book menu; the last three are looked up
     * again each time showBookMenu inflates a new menu layout.
     */
    private TextView localImportView, manageView, modeView, detailView, deleteView, setTopView;
    private Dialog bookMenuDialog;
    //----------Controls
    private PrefsHelper prefs;
    /**
     * Remote switches and ad-source choices; requestConfig is called in initView before any switch
     * is read there.
     */
    private RemoteConfig settings;
    /**
     * Supplies device identifiers for promotion requests and sends report URLs and app downloads
     * for promotion ads.
     */
    private AdHelper adHelper;
    /**
     * Feed-ad client created in initView; loadFeedAd uses it, so loadAds must not run before it is
     * assigned.
     */
    private TTAdNative adNative;
    /**
     * Ad source for the cover header (adMode) and the banner (adModeSecond): 2 means server
     * promotion ads, 1 means the two-ad feed, any other value means NativeAD. Both are picked
     * again on every loadAds call, and the header holders read adMode again when clicked.
     */
    private int adModeSecond, adMode;
    //--------data---------------------------------
    private List<BaseRecyclerAdapter.ItemHolder> bookList = new ArrayList<>();
    private List<BaseRecyclerAdapter.ItemHolder> bookListSecond = new ArrayList<>();
    /**
     * True until the first onBooksLoaded, which uses it to schedule one chapter-update check.
     */
    private boolean firstLoad = true;
    @BindView(R.id.bookshelf_minute)
    TextView mReadTime;
    @BindView(R.id.bookself_book_list)
    MyScrollRefreshRecyclerView mBookLlist;
    @BindView(R.id.bookself_more)
    ImageView mMoreImg;
    @BindView(R.id.bookself_refresh)
    MyRefreshLayout refreshLayout;
    @BindView(R.id.bookself_search)
    ImageView mSearchImg;
    @BindView(R.id.bookshelf_ad_title)
    TextView mTopAdTitle;
    @BindView(R.id.bookself_ad_list)
    RelativeLayout topAdall;
    @BindView(R.id.category_system_status)
    LinearLayout mSystemStatus;
    /**
     * Every load, update and removal in this class goes to both adapters, so they hold the same
     * books; only the one matching the BookShelfModel pref is attached to mBookLlist at a time.
     */
    private BookGridAdapter gridAdapter;
    private BookListAdapter listAdapter;
    private CollBookBean topBook;  //置顶的那本书
    //--------------data----------
    private NativeAD nativeAdFirst, nativeAdSecond;
    /**
     * First and second ad of a two-ad feed response; of the two, only feedAdFirst is read later,
     * by the header holders.
     */
    private TTFeedAd feedAdFirst, feedAdSecond;
    /**
     * Loaded NativeAD items for the cover (nativeAdRef) and the banner (nativeAdRefTop), kept so
     * exposure and clicks can be reported on them.
     */
    private NativeADDataRef nativeAdRef, nativeAdRefTop;
    /**
     * What the cover header and the banner currently show, whatever the source; a null bookAdInfo
     * makes a newly built header show no ad.
     */
    private ADInfoBean bookAdInfo, topAdInfo;


    @Override
    protected BaseMvpContract.BasePresenter createPresenter() {
        return createContractPresenter();
    }

    /**
     * Every presenter call in this class casts mPresenter to BookShelfContract.Presenter, which
     * holds because createPresenter returns the object made here.
     */
    protected BookShelfContract.Presenter createContractPresenter() {
        return new BookShelfPresenter();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_book_shelf;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
    }

    /**
     * Order matters here: prefs is assigned before initBookLists reads the display-mode pref,
     * initPopupMenu runs before initBookLists labels modeView, and adNative is created before
     * loadAds can use it.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        StatusBarUtils.setTransparent(getActivity());  // 沉浸式状态栏处理
        // Gives the placeholder view the status bar's height so content starts below the
        // transparent status bar.
        mSystemStatus.getLayoutParams().height = getStatusBarHeight();
        this.prefs = PrefsHelper.getInstance();

        settings = RemoteConfig.getInstance();

        settings.requestConfig();

        adHelper = new AdHelper();

        adHelper.init();

        initPopupMenu();
        initBookLists();

        // Once more than seven days have passed since READ_WEEK_DATE the weekly reading keys are
        // removed, so the minutes shown below fall back to the default of 0.
        if (DateUtils.daysSince(prefs.getString("READ_WEEK_DATE")) > 7) {
            //清空周阅读时长
            prefs.remove("READ_WEEK_DATE");
            prefs.remove("_IS_FIRST_READ_WEEK");
            prefs.remove("_start_user_read");
            prefs.remove("_end_user_read");
        }
        // The stored value is divided by 60 with integer truncation, so 150 becomes 2 and 59
        // becomes 0; the bus handler for event 6 repeats the same formula.
        int readMinutes = (int) (prefs.getLong("_end_user_read", 0L) / 60);
        mReadTime.setText(readMinutes + "");

        // isRecommend defaults to true and is cleared below whatever gender is stored, so
        // recommended books are requested at most once, and not at all when guide1_gender is
        // neither 1 nor 2; the loading state is shown in either case.
        final boolean isRecommend = prefs.getBoolean("isRecommend", true);

        if (isRecommend) {
            if (prefs.getInt("guide1_gender", 0) == 1) {
                ((BookShelfContract.Presenter) mPresenter).loadRecommendBooks(getActivity(), 1);
            } else if (prefs.getInt("guide1_gender", 0) == 2) {
                ((BookShelfContract.Presenter) mPresenter).loadRecommendBooks(getActivity(), 2);
            }
            //刷新界面
            refreshLayout.showLoading();
            prefs.putBoolean("isRecommend", false);
        }

        // The feed-ad client must exist before loadAds below, since a feed choice calls loadFeedAd
        // at once.
        adNative = AdManager.get(App.getContext()).createAdNative(App.getContext());

        AdManager.get(getActivity()).requestPermissionIfNecessary(getActivity());

        //广告开关开启
        if (settings.isBookShelfAdOn() || settings.isBookBannerAdOn()) {
            loadAds();
        }

    }

    /**
     * Picks a source for each slot and starts its request; results come back later through
     * onAdsLoaded, the feed callback, the NativeAD listeners or onADLoaded. Example: adMode 1 with
     * adModeSecond 0 starts a two-ad feed request, whose first ad fills the cover and second the
     * banner when those switches are on, plus a NativeAD banner request.
     */
    private void loadAds() {
        adMode = settings.pickBookCoverAd();
        Log.d("1111", "shelf:random:" + adMode);
        adModeSecond = settings.pickBookBannerAd();
        if (adMode == 2) {
            //加载洛米广告
            if (settings.isBookShelfAdOn()) {
                //向服务器请求推广列表
                ((BookShelfContract.Presenter) mPresenter).loadPromotionAds(3, adHelper.getDeviceId(),
                        adHelper.getAndroidId(), adHelper.getMacAddress(), adHelper.getUserAgent());
            }
        } else if (adMode == 1) {
            loadFeedAd();
        } else {
            loadNativeAd();
        }


        if (adModeSecond == 2) {
            //加载洛米广告
            if (settings.isBookBannerAdOn()) {
                //向服务器请求推广列表
                ((BookShelfContract.Presenter) mPresenter).loadPromotionAds(2, adHelper.getDeviceId(),
                        adHelper.getAndroidId(), adHelper.getMacAddress(), adHelper.getUserAgent());
            }
        } else if (adModeSecond == 1) {
            loadFeedAd();
        } else {
            if (settings.isBookBannerAdOn()) {
                // Created with this fragment as listener, so its result reaches onADLoaded of this
                // class; loadAD(1) asks for one item.
                if (nativeAdSecond == null) {
                    nativeAdSecond = new NativeAD(getActivity(), settings.getGdtAppId(),
                            settings.getGdtNativeAdId(), this);
                }
                nativeAdSecond.loadAD(1);
            }
        }

    }

    private void loadFeedAd() {
        // Asks for two ads in one call: index 0 becomes the cover header and index 1 the banner.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("910092273")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(228, 150)
                .setAdCount(2)
                .build();
        // The callback runs after the request completes. An error or fewer than two ads clears
        // both bookAdInfo and topAdInfo, which leaves headers and banner already on screen as they
        // are but makes newly built header views show no ad.
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                bookAdInfo = null;
                topAdInfo = null;
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                if (list == null || list.size() < 2) {
                    bookAdInfo = null;
                    topAdInfo = null;
                } else {
                    // The headers are replaced rather than added, so each load leaves one header
                    // per adapter; a fresh holder is needed because the ad content is drawn only
                    // in createView, from the bookAdInfo set just above.
                    if (settings.isBookShelfAdOn()) {
                        feedAdFirst = list.get(0);
                        feedAdSecond = list.get(1);
                        bookAdInfo = new ADInfoBean();
                        bookAdInfo.setAdImgPath(list.get(0).getIcon().getImageUrl());
                        bookAdInfo.setAdBrief(list.get(0).getDescription());
                        bookAdInfo.setAdAppName(list.get(0).getTitle());
                        bookAdInfo.setAdType(list.get(0).getInteractionType());
                        Log.d("11112", "1111:穿山甲：" + list.get(0).getSource());
                        list.get(0).setActivityForDownloadApp(getActivity());
                        listAdapter.removeAllHeaders();
                        listHolder = new ListItemHolder();
                        listAdapter.addHeader(listHolder);
                        gridAdapter.removeAllHeaders();
                        gridHolder = new GridItemHolder();
                        gridAdapter.addHeader(gridHolder);
                    }
                    // The second ad is bound to the banner container with the title view as the
                    // clickable view, so the SDK handles clicks and the listener below only shows
                    // a toast and logs analytics. The banner is not made visible here;
                    // onBooksLoaded does that once topAdInfo is set.
                    if (settings.isBookBannerAdOn()) {
                        topAdInfo = new ADInfoBean();
                        topAdInfo.setAdBrief(list.get(1).getDescription());
                        topAdInfo.setAdAppName(list.get(1).getTitle());
                        topAdInfo.setAdType(list.get(1).getInteractionType());
                        mTopAdTitle.setText(list.get(1).getDescription());
                        list.get(1).setActivityForDownloadApp(getActivity());
                        list.get(1).registerViewForInteraction(topAdall, mTopAdTitle, new TTNativeAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                                ToastUtils.show("点击：" + ttNativeAd.getTitle());
                                Map<String, String> prams = new HashMap<>();
                                prams.put("type", "穿山甲");
                                MobclickAgent.onEvent(App.getContext(), "ad_Promotion_Click", prams);
                            }

                            @Override
                            public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {

                            }

                            @Override
                            public void onAdShow(TTNativeAd ttNativeAd) {
                                Map<String, String> prams = new HashMap<>();
                                prams.put("type", "穿山甲");
                                MobclickAgent.onEvent(App.getContext(), "ad_Promotion_Show", prams);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs only when the cover slot is on. The listener turns the first returned item into
     * bookAdInfo with isGdt 0 and rebuilds both headers; an empty list, an error or a no-ad
     * callback leaves the current header as it is.
     */
    private void loadNativeAd() {
        if (settings.isBookShelfAdOn()) {
            if (nativeAdFirst == null) {
                nativeAdFirst = new NativeAD(getActivity(), settings.getGdtAppId(),
                        settings.getGdtBookCoverKey(), new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        if (list.size() > 0) {
                            nativeAdRef = list.get(0);
                            bookAdInfo = new ADInfoBean();
                            bookAdInfo.setIsGdt(0);
                            bookAdInfo.setAdImgPath(nativeAdRef.getIconUrl());
                            bookAdInfo.setAdAppName(nativeAdRef.getTitle());
                            bookAdInfo.setAdBrief(nativeAdRef.getDesc());
                            listAdapter.removeAllHeaders();
                            listHolder = new ListItemHolder();
                            listAdapter.addHeader(listHolder);
                            gridAdapter.removeAllHeaders();
                            gridHolder = new GridItemHolder();
                            gridAdapter.addHeader(gridHolder);
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                    }

                    @Override
                    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {

                    }

                    @Override
                    public void onNoAD(AdError adError) {

                    }
                });
            }
            nativeAdFirst.loadAD(1);
        }
    }

    //------------------//

    private void initPopupMenu() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_setmode_shelf, null);
        localImportView = (TextView) view.findViewById(R.id.dialog_localimport);
        manageView = (TextView) view.findViewById(R.id.dialog_manage);
        modeView = (TextView) view.findViewById(R.id.dilao_modeset);
        // The last argument makes the popup focusable, so it takes key and touch focus while open.
        moreMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        moreMenu.setContentView(view);
    }

    /**
     * The BookShelfModel pref picks the layout and defaults to the grid; modeView is labelled with
     * the other mode, since tapping it switches to that one.
     */
    private void initBookLists() {
        gridAdapter = new BookGridAdapter();
        listAdapter = new BookListAdapter();
        if (prefs.getBoolean("BookShelfModel", true)) {
            mBookLlist.setLayoutManager(new GridLayoutManager(this.getActivity(), 3));
            mBookLlist.setAdapter(gridAdapter);
            modeView.setText("列表模式");
        } else {
            mBookLlist.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            mBookLlist.setAdapter(listAdapter);
            modeView.setText("书封模式");
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Both adapters get the same handlers, so behaviour does not depend on the display mode.
        // For a local book getCover holds the file path, and a missing or unreadable file leads to
        // a delete offer instead of the reader.
        gridAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                CollBookBean book = gridAdapter.getItem(i);
                if (book.isLocal()) {
                    String path = book.getCover();
                    File file = new File(path);
                    // A zero-length file is treated like a missing one.
                    if (file.exists() && file.length() != 0) {
                        //阅读章节
                        ReadActivity.start(getContext(), gridAdapter.getItem(i), true);
                        return;
                    } else {
                        String msg = getContext().getString(R.string.nb_bookshelf_book_not_exist);
                        new AlertDialog.Builder(getContext())
                                .setTitle(getResources().getString(R.string.nb_common_tip))
                                .setMessage(msg)
                                .setPositiveButton(getResources().getString(R.string.nb_common_sure),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming opens a second dialog where the user
                                                // chooses whether the file is deleted as well.
                                                showDeleteDialog(book);
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.nb_common_cancel), null).show();
                        return;
                    }
                }
                // Books that are not local open directly in the reader.
                ReadActivity.start(getContext(), gridAdapter.getItem(i), true);
            }
        });

        // Same flow as the grid handler, reading the book from listAdapter.
        listAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                CollBookBean bookDetail = listAdapter.getItem(i);
                if (bookDetail.isLocal()) {
                    String path = bookDetail.getCover();
                    File file = new File(path);
                    if (file.exists() && file.length() != 0) {
                        //阅读章节
                        ReadActivity.start(getContext(), listAdapter.getItem(i), true);
                        return;
                    } else {
                        String msg = getContext().getString(R.string.nb_bookshelf_book_not_exist);
                        new AlertDialog.Builder(getContext())
                                .setTitle(getResources().getString(R.string.nb_common_tip))
                                .setMessage(msg)
                                .setPositiveButton(getResources().getString(R.string.nb_common_sure),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                showDeleteDialog(bookDetail);
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.nb_common_cancel), null).show();
                        return;
                    }
                }
                ReadActivity.start(getContext(), listAdapter.getItem(i), true);
            }
        });

        // Long press logs an analytics event and opens the bottom menu for the pressed book.
        gridAdapter.setOnItemLongClickListener(new ItemListeners.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int i) {
                Map<String, String> prams = new HashMap<>();
                prams.put("type", "长按编辑");
                MobclickAgent.onEvent(getContext(), "bookshelf", prams);
                CollBookBean bookDeatial = gridAdapter.getItem(i);
                showBookMenu(bookDeatial, i);
                return true;
            }
        });

        listAdapter.setOnItemLongClickListener(new ItemListeners.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int i) {
                Map<String, String> prams = new HashMap<>();
                prams.put("type", "长按编辑");
                MobclickAgent.onEvent(getContext(), "bookshelf", prams);
                CollBookBean bookDeatial = listAdapter.getItem(i);
                showBookMenu(bookDeatial, i);
                return true;
            }
        });

        mSearchImg.setOnClickListener((v) -> {
            Map<String, String> prams = new HashMap<>();
            prams.put("type", "搜索");
            MobclickAgent.onEvent(getContext(), "bookshelf", prams);
            Intent intent = new Intent(getActivity(), SearchBookActivity.class);
            startActivity(intent);
        });

        // Dims the activity window to 0.7 alpha while the popup is open; the dismiss listener set
        // in initRxListeners restores full alpha. A background drawable is set so that outside
        // touches can dismiss the popup.
        mMoreImg.setOnClickListener((v) -> {
            moreMenu.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.alpha = 0.7f;
            getActivity().getWindow().setAttributes(params);
            moreMenu.showAsDropDown(mMoreImg, 0, -2);
        });

        // From API 23 storage access must be granted at run time, so that path goes through
        // requestStoragePermission; older versions open the file browser directly. The menu closes
        // in both cases.
        localImportView.setOnClickListener((v) -> {
            Map<String, String> prams = new HashMap<>();
            prams.put("type", "本地导入");
            MobclickAgent.onEvent(getContext(), "bookshelf", prams);
            if (Build.VERSION.SDK_INT >= 23) {
                requestStoragePermission();
            } else {
                Intent intent = new Intent(getActivity(), FileSystemActivity.class);
                startActivity(intent);
            }
            moreMenu.dismiss();
        });

        manageView.setOnClickListener((v) -> {
            Map<String, String> prams = new HashMap<>();
            prams.put("type", "批量管理");
            MobclickAgent.onEvent(getContext(), "bookshelf", prams);
            // With a count of zero a toast is shown and the menu stays open; otherwise the manage
            // screen opens and the menu closes.
            if (gridAdapter.getCount() == 0) {
                ToastUtils.show("您的书架上没有可管理的书");
            } else {
                Intent intent = new Intent(getActivity(), ManageBookActivity.class);
                startActivity(intent);
                moreMenu.dismiss();
            }
        });

        // Flips BookShelfModel and swaps layout manager and adapter together, then relabels
        // modeView with the mode the next tap will switch to.
        modeView.setOnClickListener((v) -> {
            Map<String, String> prams = new HashMap<>();
            prams.put("type", "列表模式");
            MobclickAgent.onEvent(getContext(), "bookshelf", prams);
            if (prefs.getBoolean("BookShelfModel", true)) {
                prefs.putBoolean("BookShelfModel", false);
                modeView.setText("书封模式");
                mBookLlist.setLayoutManager(new LinearLayoutManager(getActivity()));
                mBookLlist.setAdapter(listAdapter);
            } else {
                prefs.putBoolean("BookShelfModel", true);
                mBookLlist.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                mBookLlist.setAdapter(gridAdapter);
                modeView.setText("列表模式");
            }
            moreMenu.dismiss();
        });
    }


    //请求 权限完成检查
    @TargetApi(23)
    private void requestStoragePermission() {
        //申请读写存储权限
        List<String> permissionsList = new ArrayList<>();
        // Collects only the storage permissions not yet granted; when both are held the browser
        // opens at once, otherwise the request goes out with code 1024 and its answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionsList.size() == 0) { //说明权限已经通过
            Intent intent = new Intent(getActivity(), FileSystemActivity.class);
            startActivity(intent);
        } else { //请求权限方法
            String[] permissions = new String[permissionsList.size()];
            permissionsList.toArray(permissions);
            requestPermissions(permissions, 1024); //方法是异步的
        }
    }

    //权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the file browser when the permission request returns.
        Intent intent = new Intent(getActivity(), FileSystemActivity.class);
        startActivity(intent);
    }

    @Override
    protected void initRxListeners() {
        super.initRxListeners();

        // Bus event 6 refreshes the weekly minutes from prefs, using the same formula as initView.
        addDisposable(RxBus.getInstance().toObservable(TaskJumpBean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((TaskJumpBean taskJumpBean) -> {
                    if (taskJumpBean.getId() == 6) {
                        int readMinutes = (int) (prefs.getLong("_end_user_read", 0L) / 60);
                        mReadTime.setText(readMinutes + "");
                    }
                }));

        //加载书架
        ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();

        // Bus event 3 reloads the shelf through the presenter and ends the loading state.
        addDisposable(RxBus.getInstance().toObservable(TaskJumpBean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((TaskJumpBean taskJumpBean) -> {
                    if (taskJumpBean.getId() == 3) {
                        ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();
                        refreshLayout.showFinish();
                        if (settings.isBookShelfAdOn()) {
                        }
                        if (settings.isBookBannerAdOn()) {
                        }
                    }
                }));
        // Restores the window alpha that the more-menu lowered to 0.7 when it opened.
        moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });

        // Pull-to-refresh drops the current cover ad, requests ads again, and when books exist
        // asks the presenter for chapter updates, whose answer comes in onUpdateCount; with no
        // books the empty state is shown. Clearing bookAdInfo first means a header built before
        // the new ad arrives shows no ad.
        mBookLlist.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                bookAdInfo = null;
                if (settings.isBookShelfAdOn() || settings.isBookBannerAdOn()) {
                    loadAds();
                }
                //开启刷新
                if (gridAdapter.getCount() > 0) {
                    ((BookShelfContract.Presenter) mPresenter).updateCollBooks(gridAdapter.getItems());
                    refreshLayout.showFinish();
                } else {
                    refreshLayout.showEmpty();
                }
            }
        });

        // The reload action of the error and empty states resets ads the same way but reloads the
        // shelf itself rather than checking for chapter updates.
        refreshLayout.setOnReloadingListener(new MyRefreshLayout.OnReloadListener() {
            @Override
            public void onReload() {
                bookAdInfo = null;
                if (settings.isBookShelfAdOn() || settings.isBookBannerAdOn()) {
                    loadAds();
                }
                ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();
            }
        });

        // The add-books action only posts bus event 2; this class subscribes to events 3 and 6,
        // not 2.
        refreshLayout.setOnAddBooks(new MyRefreshLayout.OnAddBooksListener() {
            @Override
            public void onAddBooks() {
                TaskJumpBean taskJumpBean = new TaskJumpBean();
                taskJumpBean.setId(2);
                RxBus.getInstance().post(taskJumpBean);
            }
        });
    }


    /**
     * Builds a new dialog on every long press, sized to the full screen width with wrapped height
     * and anchored to the bottom of the screen.
     */
    private void showBookMenu(CollBookBean bookDetail, int index) {
        bookMenuDialog = new Dialog(getActivity(), R.style.CommonDialog);
        bookMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = bookMenuDialog.getWindow();
        View menuLayout = View.inflate(getActivity(), R.layout.popup_bookshelf_set, null);
        window.setContentView(menuLayout);
        bookMenuDialog.setCanceledOnTouchOutside(true);
        bookMenuDialog.show();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;   //设置宽度为屏幕的宽度
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.BOTTOM;
        window.setAttributes(p);
        setTopView = (TextView) menuLayout.findViewById(R.id.pop_bookshelf_settop);
        detailView = (TextView) menuLayout.findViewById(R.id.pop_bookshelf_detial);
        deleteView = (TextView) menuLayout.findViewById(R.id.pop_bookshelf_delect);
        LinearLayout topll = (LinearLayout) menuLayout.findViewById(R.id.pop_bs_top_ll);
        // Tapping the top area of the menu closes it with no action.
        topll.setOnClickListener((v) -> {
            bookMenuDialog.dismiss();
        });
        // The label reflects the book's current pin state: unpin for a pinned book, pin otherwise.
        if (bookDetail.getIsTop()) {
            setTopView.setText("取消置顶");
        } else {
            setTopView.setText("置顶");
        }
        // Only one book may be pinned; topBook is the pinned one from the last load, and unpinning
        // or deleting it (it is then no longer listed) lets another book be pinned.
        setTopView.setOnClickListener((v) -> {
            if (topBook == null || !gridAdapter.getItems().contains(topBook)) {
                // With no pinned book currently listed, the tapped book's flag is simply toggled;
                // both paths save to the database and reload, and onBooksLoaded then moves the
                // pinned book to the front.
                if (bookDetail.getIsTop()) {
                    bookDetail.setIsTop(false);
                    BookDbManager.getInstance().saveCollBook(bookDetail);
                    gridAdapter.refreshItem(1);
                    ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();

                } else {
                    bookDetail.setIsTop(true);
                    // Pinning also stamps lastRead with the current time in the pattern
                    // yyyy-MM-dd'T'HH:mm:ss.
                    bookDetail.setLastRead(DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
                    BookShelfTopBookInfoBean topBean = new BookShelfTopBookInfoBean();
                    topBean.setId(bookDetail.get_id());
                    topBean.setLastReadTime(DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
                    topBean.setPosition(1);
                    BookDbManager.getInstance().saveCollBook(bookDetail);
                    ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();
                }
            } else {
                // Another book is already pinned: only that book can be unpinned here, which also
                // clears topBook; any other book gets a toast instead.
                if (bookDetail.getIsTop()) {
                    bookDetail.setIsTop(false);
                    BookDbManager.getInstance().saveCollBook(bookDetail);
                    gridAdapter.refreshItem(1);
                    topBook = null;
                    ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();
                } else {
                    ToastUtils.show("只能置顶一本");
                }
            }
            bookMenuDialog.dismiss();
        });

        // The book menu closes as soon as the confirmation appears; deletion runs only from its
        // positive button.
        deleteView.setOnClickListener((v) -> {
            AlertDialog dia = new AlertDialog.Builder(getActivity()).setTitle("删除书籍").setMessage("确定删除:" + bookDetail.getTitle()).setPositiveButton("确定", (dialog, which) -> {
                deleteBook(bookDetail);
                dialog.dismiss();
            }).setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            }).create();
            dia.show();
            // AlertDialog.getButton returns null until the dialog is shown, so the button colours
            // are set after show.
            dia.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            dia.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
            bookMenuDialog.dismiss();
        });

        detailView.setOnClickListener((v) -> {
            BookDetialActivity.start(getActivity(), bookDetail.get_id());
            bookMenuDialog.dismiss();
        });
    }

    //删掉书
    private void deleteBook(CollBookBean book) {
        //删除缓存
        File file = new File(book.get_id());
        // The file removed here is the one whose path equals the book id; the database record, its
        // chapters and both adapter entries follow.
        if (file.exists()) {
            file.delete();
        }
        //删除数据库中的内容
        BookDbManager.getInstance().deleteCollBook(book);
        //删除章节信息
        BookDbManager.getInstance().deleteBookChapters(book.get_id());
        //移除这本书
        gridAdapter.removeItem(book);
        listAdapter.removeItem(book);
    }


    //显示删除对话框
    private void showDeleteDialog(CollBookBean book) {
        // Used for local books whose file is missing or empty. The checkbox decides whether the
        // file at the cover path is removed too; the remaining steps match deleteBook: database
        // record, chapters and both adapters.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_cb_select);
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("删除文件")
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.nb_common_sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isDeleteFile = checkBox.isChecked();

                        // The progress dialog is shown and dismissed inside the same click
                        // handler, around steps that are called directly here.
                        final ProgressDialog deleteProgressDialog = new ProgressDialog(getContext());
                        deleteProgressDialog.setMessage("正在删除中");
                        deleteProgressDialog.show();
                        //若选择删除源文件
                        if (isDeleteFile) {
                            File file = new File(book.getCover());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        //删除数据库中的内容
                        BookDbManager.getInstance().deleteCollBook(book);
                        //删除章节信息
                        BookDbManager.getInstance().deleteBookChapters(book.get_id());
                        //移除这本书
                        gridAdapter.removeItem(book);
                        listAdapter.removeItem(book);

                        deleteProgressDialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.nb_common_cancel), null)
                .create();
        alertDialog.show();
        // As with the book menu's delete dialog, the button colours can only be set once the
        // dialog is shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));

    }

    //-------------下面是RecyclerView设置

    class ListItemHolder implements BaseRecyclerAdapter.ItemHolder {
        /**
         * The book is set only through setBook; a holder without one is treated as an ad header by
         * bindView.
         */
        private CollBookBean book;
        private ImageView coverView;
        private ImageView coverImage;
        private TextView lastChapterView;
        private TextView titleView;
        private ImageView topIcon;
        private LinearLayout itemLayout;

        @Override
        public View createView(ViewGroup parent) {
            // Builds one row. When the cover switch is on and bookAdInfo is loaded, the row
            // becomes the ad at creation: NativeAD (mode 0) and promotion ads with a show-report
            // URL (mode 2) report exposure here, and the feed ad (mode 1) is registered with the
            // SDK. Because this reads bookAdInfo and adMode once, every ad source builds a new
            // holder when its ad changes.
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_bookshelf_list, parent, false);
            coverView = (ImageView) view.findViewById(R.id.item_bookself_red);
            // The red mark is hidden for every row built here.
            coverView.setVisibility(View.GONE);
            itemLayout = (LinearLayout) view.findViewById(R.id.bookshelf_ll);
            coverImage = (ImageView) view.findViewById(R.id.item_bookshelf_cover_list);
            titleView = (TextView) view.findViewById(R.id.item_bookshelf_list_title);
            topIcon = (ImageView) view.findViewById(R.id.item_bs_to_top);
            lastChapterView = (TextView) view.findViewById(R.id.item_bookshelf_list_lastchapter);
            // The ad branch needs both the cover switch and a loaded bookAdInfo; otherwise the row
            // is left empty for bindView.
            if (settings.isBookShelfAdOn() && bookAdInfo != null) {
                if (nativeAdRef != null && adMode == 0) {
                    nativeAdRef.onExposured(coverImage);
                    Map<String, String> prams = new HashMap<>();
                    prams.put("type", "广点通");
                    MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Show", prams);
                }

                // The nested condition sends the show report only for promotion ads whose report
                // URL is non-empty.
                if (adMode == 2)
                if (bookAdInfo.getShowReport() != null && !"".equals(bookAdInfo.getShowReport())) {
                    adHelper.report(bookAdInfo.getShowReport());
                    Map<String, String> prams = new HashMap<>();
                    prams.put("type", "洛米");
                    MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Show", prams);
                }

                // The ad image replaces the cover, the brief goes into the title and the app name
                // into the chapter line.
                Glide.with(getActivity()).load(bookAdInfo.getAdImgPath()).into(coverImage);
                titleView.setText(bookAdInfo.getAdBrief());
                lastChapterView.setText(bookAdInfo.getAdAppName());

                // Mode 1 hands the row layout to the SDK as both container and clickable view; the
                // listener only logs analytics.
                if(feedAdFirst!=null && adMode == 1){
                    feedAdFirst.registerViewForInteraction(itemLayout, itemLayout, new TTNativeAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                            Map<String, String> prams = new HashMap<>();
                            prams.put("type", "穿山甲");
                            MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Click", prams);
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {

                        }

                        @Override
                        public void onAdShow(TTNativeAd ttNativeAd) {
                            Map<String, String> prams = new HashMap<>();
                            prams.put("type", "穿山甲");
                            MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Show", prams);
                        }
                    });
                }

                // Modes 0 and 2 need an explicit click handler: mode 0 forwards the click to the
                // NativeAD item, mode 2 opens ADWebActivity for ad type 1 and starts an app
                // download for other types. adMode is read again at click time.
                if (adMode == 0 || adMode == 2) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (nativeAdRef != null && adMode == 0) {
                                nativeAdRef.onClicked(view);
                                Map<String, String> prams = new HashMap<>();
                                prams.put("type", "广点通");
                                MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Click", prams);
                            } else if (adMode == 2) {
                                Map<String, String> prams = new HashMap<>();
                                prams.put("type", "洛米");
                                MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Click", prams);
                                if (bookAdInfo.getAdType() == 1) {
                                    ADWebActivity.start(getActivity(), bookAdInfo.getDownloadUrl());
                                } else {
                                    adHelper.downloadApp(bookAdInfo.getAdAppName(), bookAdInfo.getDownloadUrl(),
                                            bookAdInfo.getDownloadEndReport(), bookAdInfo.getAppInstallReport());
                                    // {dev_time} is replaced by the current epoch time in whole
                                    // seconds, so 1234567890123 ms gives 1234567890.
                                    String reportDev = bookAdInfo.getDownloadStartReport()
                                            .replace("{dev_time}", System.currentTimeMillis() / 1000 + "");
                                    adHelper.report(reportDev);
                                }
                                // The click report is sent for both the web and the download case.
                                adHelper.report(bookAdInfo.getClickReport());
                            }
                        }
                    });
                }

            }
            return view;
        }

        @Override
        public void bindView(View itemView) {
            // Header holders built in this class are given no book, so bindView changes nothing
            // for them and the ad drawn in createView stays. With a book, the cover image URL is a
            // fixed host prefix joined with getCover, and the pin icon follows getIsTop.
            if (book == null) {
            } else {
                lastChapterView.setText("最新：" + book.getLastChapter());
                Glide.with(getContext())
                        .load("http://statics.zhuishushenqi.com" + book.getCover())
                        .placeholder(R.drawable.ic_book_loading)
                        .error(R.drawable.ic_load_error)
                        .centerCrop()
                        .into(coverImage);

                titleView.setText(book.getTitle());
                if (book.getIsTop()) {
                    topIcon.setVisibility(View.VISIBLE);
                } else {
                    topIcon.setVisibility(View.GONE);
                }
            }
        }

        public void setBook(CollBookBean book) {
            this.book = book;
        }
    }

    /**
     * Grid counterpart of ListItemHolder with the same ad rules; here the ad brief goes to the
     * title and the app name to the author line.
     */
    class GridItemHolder implements BaseRecyclerAdapter.ItemHolder {
        private CollBookBean book;
        private ImageView coverImage;
        private ImageView topIcon;
        private TextView authorView;
        private TextView titleView;
        private ImageView redDot;
        private LinearLayout itemLayout;

        @Override
        public View createView(ViewGroup parent) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_bookself_gride, parent, false);
            itemLayout = (LinearLayout) view.findViewById(R.id.item_shelf_gride_ll);
            authorView = (TextView) view.findViewById(R.id.item_bs_gride_author);
            redDot = (ImageView) view.findViewById(R.id.item_bookself_red);
            coverImage = (ImageView) view.findViewById(R.id.item_bookself_cover);
            titleView = (TextView) view.findViewById(R.id.item_bs_gride_title);
            topIcon = (ImageView) view.findViewById(R.id.item_bs_to_top);
            // The red mark is hidden for every grid cell built here.
            redDot.setVisibility(View.GONE);
            if (settings.isBookShelfAdOn() && bookAdInfo != null) {

                if (nativeAdRef != null && adMode == 0) {

                    nativeAdRef.onExposured(coverImage);
                    Map<String, String> prams = new HashMap<>();
                    prams.put("type", "广点通");
                    MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Show", prams);
                }
                if ("".equals(bookAdInfo.getShowReport())) {

                }

                if (adMode == 2)
                if (bookAdInfo.getShowReport() != null && !"".equals(bookAdInfo.getShowReport())) {
                    adHelper.report(bookAdInfo.getShowReport());
                    Map<String, String> prams = new HashMap<>();
                    prams.put("type", "洛米");
                    MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Show", prams);
                }

                Glide.with(getActivity()).load(bookAdInfo.getAdImgPath()).into(coverImage);
                titleView.setText(bookAdInfo.getAdBrief());
                authorView.setText(bookAdInfo.getAdAppName());
                if(feedAdFirst!=null && adMode == 1){
                    feedAdFirst.registerViewForInteraction(itemLayout, itemLayout, new TTNativeAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                            Map<String, String> prams = new HashMap<>();
                            prams.put("type", "穿山甲");
                            MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Click", prams);
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {

                        }

                        @Override
                        public void onAdShow(TTNativeAd ttNativeAd) {
                            Map<String, String> prams = new HashMap<>();
                            prams.put("type", "穿山甲");
                            MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Show", prams);
                        }
                    });
                }

                if (adMode == 0 || adMode == 2) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (nativeAdRef != null && adMode == 0) {
                                nativeAdRef.onClicked(view);
                                Map<String, String> prams = new HashMap<>();
                                prams.put("type", "广点通");
                                MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Click", prams);
                            } else if (adMode == 2) {
                                Map<String, String> prams = new HashMap<>();
                                prams.put("type", "洛米");
                                MobclickAgent.onEvent(App.getContext(), "ad_bookcover_Click", prams);
                                if (bookAdInfo.getAdType() == 1) {
                                    ADWebActivity.start(getActivity(), bookAdInfo.getDownloadUrl());
                                } else {
                                    adHelper.downloadApp(bookAdInfo.getAdAppName(), bookAdInfo.getDownloadUrl(),
                                            bookAdInfo.getDownloadEndReport(), bookAdInfo.getAppInstallReport());
                                    String reportDev = bookAdInfo.getDownloadStartReport()
                                            .replace("{dev_time}", System.currentTimeMillis() / 1000 + "");
                                    adHelper.report(reportDev);
                                }
                                adHelper.report(bookAdInfo.getClickReport());
                            }
                        }
                    });
                }


            }
            return view;
        }

        @Override
        public void bindView(View itemView) {
            if (book == null) {

            } else {
                // The author line is made visible again for a book cell.
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(book.getAuthor());
                Glide.with(getContext())
                        .load("http://statics.zhuishushenqi.com" + book.getCover())
                        .placeholder(R.drawable.ic_book_loading)
                        .error(R.drawable.ic_load_error)
                        .centerCrop()
                        .into(coverImage);
                titleView.setText(book.getTitle());
                if (book.getIsTop()) {
                    topIcon.setVisibility(View.VISIBLE);
                } else {
                    topIcon.setVisibility(View.GONE);
                }
            }
        }

        public void setBook(CollBookBean book) {
            this.book = book;
        }
    }


    @Override
    public void onLoadFailed() {
        // A failed load hides the top banner and shows the error state, whose reload runs the reload listener.
        topAdall.setVisibility(View.GONE);
        mBookLlist.finishRefresh();
        refreshLayout.showError();
    }

    @Override
    public void onLoadFinished() {
    }

    /**
     * Reloads the shelf each time the fragment resumes, so the list reflects the database; the
     * result arrives in onBooksLoaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();
    }

    /**
     * The pinned book is moved to the front of the list, so it shows first with its pin mark.
     */
    @Override
    public void onBooksLoaded(List<CollBookBean> beans) {
        // Example: [A, B, C] with C pinned becomes [C, A, B]. After a move, index i holds the book
        // that was at i-1, which has already been checked. topBook keeps the pinned entry for the
        // pin rules in showBookMenu.
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).getIsTop()) {
                //如果是顶峰的位置
                topBook = beans.get(i);
                beans.add(0, beans.remove(i));
            }
        }
        //填充数据
        gridAdapter.refreshItems(beans);
        listAdapter.refreshItems(beans);
        // Only the first load schedules updateCollBooks, through post, so the chapter check runs
        // on a later pass of the main message queue after the adapters are filled.
        if (firstLoad) {
            firstLoad = false;
            mBookLlist.post(() -> ((BookShelfContract.Presenter) mPresenter).updateCollBooks(gridAdapter.getItems()));
            ((BookShelfContract.Presenter) mPresenter).syncCollBooks(gridAdapter.getItems());
        }
        ((BookShelfContract.Presenter) mPresenter).syncCollBooks(gridAdapter.getItems());
        // The banner is shown here only when the banner slot is on and a banner ad has been
        // stored; the feed path relies on this to become visible.
        if (settings.isBookBannerAdOn()) {
            if (topAdInfo != null) {
                topAdall.setVisibility(View.VISIBLE);
            }
        }


        // An empty shelf drops both ad headers and hides the banner, so no ad shows without books.
        if (beans.size() == 0) {
            listAdapter.removeAllHeaders();
            gridAdapter.removeAllHeaders();
            //隐藏广告
            topAdall.setVisibility(View.GONE);
        }
        mBookLlist.finishRefresh();
        refreshLayout.showFinish();
    }


    @Override
    public void onUpdateCount(int count) {
        // Reads the shelf straight from BookDbManager, moves the pinned book to the front as
        // onBooksLoaded does, and passes it to both adapters with updateItems.
        List<CollBookBean> listShelfBooks = BookDbManager.getInstance().getCollBooks();
        for (int i = 0; i < listShelfBooks.size(); i++) {
            // Same as onBooksLoaded: the pinned book goes first.
            if (listShelfBooks.get(i).getIsTop()) {
                //如果是顶峰的位置
                topBook = listShelfBooks.get(i);
                listShelfBooks.add(0, listShelfBooks.remove(i));
            }
        }
        listAdapter.updateItems(listShelfBooks);
        gridAdapter.updateItems(listShelfBooks);

        // count is the number of books with new chapters: 2 gives a toast naming two books, 0 a
        // toast saying there are no updates.
        if (count > 0) {
            ToastUtils.show("有" + count + "本书有更新章节");
        } else {
            ToastUtils.show("您追的书暂无更新");
        }
        refreshLayout.showFinish();
        mBookLlist.finishRefresh();
    }

    @Override
    public void onMessage(String msg) {
    }

    // 书不少于 counts 本时，随机选取 counts 本不重复的书
    public static List pickRandomBooks(List<CollBookBean> listData, int counts) {
        // With fewer books than counts the input list itself is returned unchanged.
        if (listData.size() >= counts) {
            Random random = new Random();
            List<String> pickedIndexes = new ArrayList<>();
            List<CollBookBean> books = new ArrayList<>();
            for (int j = 0; j < counts; j++) {
                // Picked indexes are kept as strings; a repeat is rejected and j-- redoes that
                // round, so the result holds exactly counts distinct books. Example: 8 books and
                // counts 6 may draw 3, 0, 3, 7, 1, 5, 2, where the second 3 is retried and the
                // rest are kept.
                int tempPosition = random.nextInt(listData.size());
                if (!pickedIndexes.contains(tempPosition + "")) {
                    pickedIndexes.add(tempPosition + "");
                    books.add(listData.get(tempPosition));
                } else {
                    j--;
                }
            }
            return books;
        }
        return listData;
    }


    /**
     * Stores six randomly chosen books from the answer, or all of them when there are fewer than
     * six, and reloads the shelf, whose result comes back through onBooksLoaded; the sync call
     * gets the whole answer, not only the saved six.
     */
    @Override
    public void onBooksRefreshed(List<CollBookBean> books) {
        //随机选取六本书存入数据库
        BookDbManager.getInstance().saveCollBooks(pickRandomBooks(books, 6));
        ((BookShelfContract.Presenter) mPresenter).refreshCollBooks();

        ((BookShelfContract.Presenter) mPresenter).syncCollBooks(books);
        refreshLayout.showFinish();
    }

    @Override
    public void onAdsLoaded(List<ADInfoBean> beans) {

        // Needs at least two promotion items; with fewer both slots stay as they were. The cover
        // takes item 0 or 1 at random, marked isGdt 2, and both headers are rebuilt as with the
        // other sources.
        if (beans.size() >= 2) {
            Random random = new Random();
            bookAdInfo = beans.get(random.nextInt(2));
            bookAdInfo.setIsGdt(2);
            if (settings.isBookShelfAdOn()) {
                if (bookAdInfo != null) {
                    listAdapter.removeAllHeaders();
                    listHolder = new ListItemHolder();
                    listAdapter.addHeader(listHolder);
                    gridAdapter.removeAllHeaders();
                    gridHolder = new GridItemHolder();
                    gridAdapter.addHeader(gridHolder);
                    Log.d("11112", "finishLuoMi");
                }
            }

            if (settings.isBookBannerAdOn()) {
                // Every item with a non-empty brief is written to the banner in turn and its show
                // report sent, so the banner ends on the last such item; the click listener reads
                // topAdInfo when tapped and so acts on that last item.
                for (int i = 0; i < beans.size(); i++) {
                    if (!beans.get(i).getAdBrief().equals("")) {
                        if (topAdall.getVisibility() == View.GONE) {
                            topAdall.setVisibility(View.VISIBLE);
                        }
                        topAdInfo = beans.get(i);
                        topAdInfo.setIsGdt(2);
                        mTopAdTitle.setText(beans.get(i).getAdBrief());
                        adHelper.report(topAdInfo.getShowReport());
                        Map<String, String> prams = new HashMap<>();
                        prams.put("type", "洛米");
                        MobclickAgent.onEvent(App.getContext(), "ad_Promotion_Show", prams);

                        topAdall.setOnClickListener((view) -> {
                            Map<String, String> prams1 = new HashMap<>();
                            prams1.put("type", "洛米");
                            MobclickAgent.onEvent(App.getContext(), "ad_Promotion_Click", prams1);

                            // Same click rules as the promotion cover: type 1 opens the web page,
                            // other types download the app and send the download-start report with
                            // {dev_time} in epoch seconds, then the click report follows.
                            if (topAdInfo.getAdType() == 1) {
                                ADWebActivity.start(getActivity(), topAdInfo.getDownloadUrl());
                            } else {
                                adHelper.downloadApp(topAdInfo.getAdAppName(), topAdInfo.getDownloadUrl(),
                                        topAdInfo.getDownloadEndReport(), topAdInfo.getAppInstallReport());
                                String reportDev = topAdInfo.getDownloadStartReport()
                                        .replace("{dev_time}", System.currentTimeMillis() / 1000 + "");
                                adHelper.report(reportDev);
                            }
                            adHelper.report(topAdInfo.getClickReport());
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onAdHidden() {
        // Presenter callback that hides the banner; the visibility check only skips a redundant
        // change.
        if (topAdall.getVisibility() == View.VISIBLE) {
            topAdall.setVisibility(View.GONE);
        }
    }

    /**
     * Current header holders; each successful ad load replaces them with new instances built from
     * the latest bookAdInfo.
     */
    private ListItemHolder listHolder;
    private GridItemHolder gridHolder;

    /**
     * Result of nativeAdSecond, the banner request. The first item becomes topAdInfo with isGdt 0,
     * the banner text comes from its title while topAdInfo keeps its description, and exposure is
     * reported at once on the banner container. When the cover slot is on the headers are rebuilt
     * too, showing whatever bookAdInfo holds at that moment, possibly nothing.
     */
    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        if (list != null && list.size() > 0) {
            if (topAdall.getVisibility() == View.GONE) {
                topAdall.setVisibility(View.VISIBLE);
            }

            nativeAdRefTop = list.get(0);

            topAdInfo = new ADInfoBean();
            topAdInfo.setAdBrief(nativeAdRefTop.getDesc());
            topAdInfo.setIsGdt(0);
            mTopAdTitle.setText(nativeAdRefTop.getTitle());
            nativeAdRefTop.onExposured(topAdall);
            Map<String, String> prams = new HashMap<>();
            prams.put("type", "广点通");
            MobclickAgent.onEvent(App.getContext(), "ad_Promotion_Show", prams);
            if (settings.isBookShelfAdOn()) {
                listAdapter.removeAllHeaders();

                listHolder = new ListItemHolder();
                listAdapter.addHeader(listHolder);
                gridAdapter.removeAllHeaders();
                gridHolder = new GridItemHolder();
                gridAdapter.addHeader(gridHolder);
                Log.d("11112", "展示 广点通");
            }

            topAdall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> prams = new HashMap<>();
                    prams.put("type", "广点通");
                    MobclickAgent.onEvent(App.getContext(), "ad_Promotion_Click", prams);
                    // The click is forwarded to the NativeAD item along with the banner view after
                    // the analytics event.
                    nativeAdRefTop.onClicked(topAdall);
                }
            });
        }
    }

    /**
     * Banner status changes, errors and no-ad results are ignored, so the banner keeps whatever it
     * showed before.
     */
    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {

    }

    @Override
    public void onNoAD(AdError adError) {

    }
}
