/*
 * Entry screen. It records the first launch time to decide when ads may open, and wires an
 * external library's regulate screen callbacks to analytics events. It shows that library's init
 * dialog with the channel and adds the shelf fragment once. It also listens on the bus for the
 * jump event that opens search, holding that subscription in a field disposed in onDestroy.
 */
package mf.xs.xsgm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

import app.utils.PrefsHelper;
import app.utils.RemoteConfig;
import dornebex.example.mylibrary.InitDialog;
import dornebex.example.mylibrary.RegulateActivity;
import dornebex.example.mylibrary.util.UmUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import mf.xs.xsgm.App;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.ui.fragment.BookSelfFragment;

/**
 * 启动页：显示书架
 */
public class MainActivity extends AppCompatActivity {

    /** 应用的渠道 */
    public static final String CHANNEL = "XiaoMiMarket";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the L suffix keeps the product a
     * long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private Disposable mJumpDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs on every creation, recreation included, so the ad flag is rechecked each time.
        checkAdOpenDay();

        // Two callbacks record the user's choice as events. The other two forward pause and resume
        // for the library's current activity instance.
        RegulateActivity.setListener(new UmUtils() {
            @Override
            public void sureGoToMarket() {
                MobclickAgent.onEvent(App.getContext(), "regulate_sure");
            }

            @Override
            public void unGoToMarket() {
                MobclickAgent.onEvent(App.getContext(), "regulate_cancel");
            }

            @Override
            public void umPause() {
                MobclickAgent.onPause(RegulateActivity.getInstance());
            }

            @Override
            public void umResume() {
                MobclickAgent.onResume(RegulateActivity.getInstance());
            }
        });
        new InitDialog().setDialog(this, CHANNEL);

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second shelf.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new BookSelfFragment())
                    .commit();
        }
        // 书架空页面的“添加书籍”打开搜索
        mJumpDisposable = RxBus.getInstance().toObservable(TaskJumpBean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    // Only id 2 is handled here; other ids, such as the one FileSystemActivity
                    // posts, are ignored by this screen.
                    if (bean.getId() == 2) {
                        startActivity(new Intent(this, SearchBookActivity.class));
                    }
                });
    }

    /** 从第一次启动算起，使用满广告天数后打开广告 */
    private void checkAdOpenDay() {
        PrefsHelper prefs = PrefsHelper.getInstance();
        long now = System.currentTimeMillis();
        long firstOpen = prefs.getLong("FIRST_OPEN_TIME", 0L);
        // Zero means no first launch has been recorded, so this launch becomes the starting point.
        if (firstOpen == 0L) {
            firstOpen = now;
            prefs.putLong("FIRST_OPEN_TIME", firstOpen);
        }
        // For example, an ad open date of 3 needs 3 × 86,400,000 = 259,200,000 ms since the first
        // launch. In this file the flag is only ever set to true.
        if (now - firstOpen >= RemoteConfig.getInstance().getAdOpenDate() * DAY_MILLIS) {
            prefs.putBoolean("APP_OPEN_DAY_OK", true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing keeps search from being opened after this activity is gone.
        mJumpDisposable.dispose();
    }
}
