/*
 * Shows the prompt text passed in the intent extras and records the user's answer. onCreate reads
 * the TitleText, package and time extras, then initView binds two buttons. Confirm notifies
 * umUtil, stores count 1, the title and the time, and opens the store page for the package. Cancel
 * notifies umUtil, shows a toast and stores the same three values. umUtil is a static listener
 * that setListener must set before the activity starts, because the click handlers and
 * onPause/onResume call it without a null check.
 */
package dornebex.example.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dornebex.example.mylibrary.util.SharedPrefUtils;
import dornebex.example.mylibrary.util.UmUtils;

public class RegulateActivity extends Activity {

    private LinearLayout cancelLayout;
    private LinearLayout confirmLayout;
    private TextView titleText;

    private String title;

    private String currentTime;
    private String packagename;

    public static RegulateActivity regulateActivity;
    public static UmUtils umUtil;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regulate);

        // Static reference to the latest instance, returned by getInstance(). It is cleared when
        // that instance is destroyed.
        regulateActivity = this;

        // getExtras() is dereferenced directly, so the activity must be started with the extras
        // that InitDialog or WidgeActivity add.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("TitleText");
        packagename = bundle.getString("package");
        currentTime = bundle.getString("time");

        initView();
    }

    private void initView() {
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(title);

        confirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);
        cancelLayout = (LinearLayout) findViewById(R.id.cancel_layout);

        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 向友盟发送确认信息
                 * 向sp记载该次修改完成状态
                 * 跳转应用市场后关闭窗口
                 */

                umUtil.sureGoToMarket();
                // With count 1 and this time stored, a later check in InitDialog or WidgeActivity
                // shows the prompt again only for a strictly newer server time.
                SharedPrefUtils.writeIntToSP(getApplication(), AppConstant.countSet, 1);
                SharedPrefUtils.writeStringToSP(getApplication(), AppConstant.titleSet, AppConstant.titleText, title);
                // The time comes from the "time" extra that InitDialog and WidgeActivity send.
                SharedPrefUtils.writeStringToSP(getApplication(), "TimeSet", "CurrentTime", currentTime);
                // The store page opens before finish(), so the prompt closes whether or not a
                // store app handled the link.
                goToMarket(RegulateActivity.this, packagename);
                finish();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 向友盟发送取消信息
                 * 向sp记载该次修改完成状态
                 * 如果点击关闭窗口
                 */

                umUtil.unGoToMarket();
                Toast.makeText(RegulateActivity.this, "取消", Toast.LENGTH_SHORT).show();
                // Cancel stores the same state as confirm, so declining also suppresses the prompt
                // until the server time moves forward.
                SharedPrefUtils.writeStringToSP(getApplication(), AppConstant.titleSet, AppConstant.titleText, title);
                SharedPrefUtils.writeStringToSP(getApplication(), "TimeSet", "CurrentTime", currentTime);
                SharedPrefUtils.writeIntToSP(getApplication(), AppConstant.countSet, 1);


                finish();
            }
        });
    }

    /**
     *
     * @param context 上下文
     * @param packageName 应用包名
     *
     */
    public void goToMarket(Context context, String packageName) {
        // Any installed store app that handles market: links can take this URI. If none resolves
        // it, startActivity throws, and the catch shows a toast instead.
        Uri uri = Uri.parse("market://details?id="+packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try{
            // NEW_TASK lets this work when the passed context is not an Activity.
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToMarket);
        }catch (Exception e){
            Toast.makeText(RegulateActivity.this,"您的手机没有安装应用市场",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        umUtil.umPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        umUtil.umResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points to this instance, so destroying an
        // older instance after a newer one was created keeps the newer reference.
        if (regulateActivity == this) {
            regulateActivity = null;
        }
    }

    public static RegulateActivity getInstance(){
        return regulateActivity;
    }
    /**
     * The one listener is shared by every instance. Set it before the activity is shown.
     */
    public static void setListener(UmUtils umUtils){
        umUtil = umUtils;
    }
}
