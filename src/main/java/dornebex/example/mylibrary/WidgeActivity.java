/*
 * Runs the same online-parameter check as InitDialog, but from an Activity that sets no content
 * view and is started with a channel extra. It runs the request on a worker thread, waits twelve
 * seconds, then decides from shared preferences whether to open RegulateActivity. When it opens
 * the prompt, it disables the transition animation and finishes itself. It also finishes itself
 * whenever it is stopped, so it lives only while in the foreground.
 */
package dornebex.example.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import dornebex.example.mylibrary.util.OnlineParameterRequest;
import dornebex.example.mylibrary.util.SharedPrefUtils;

public class WidgeActivity extends Activity {

    private static final String TAG = "WidgeActivity";

    private String channel;

    private OnlineParameterRequest opr;

    private String localTime;
    private String currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // getExtras() is used without a null check, so the launching intent must carry an extras
        // bundle with the channel.
        channel = bundle.getString("channel");

        opr = new OnlineParameterRequest();

        new Thread(new Runnable() {
            @Override
            public void run() {

                opr.initRequest();
                OnlineParameterRequest.setUmChannel(channel);
                try {

                    // If onStop has already finished the activity, this worker still runs
                    // setDialog, which uses the application context to start the prompt.
                    Thread.sleep(12*1000);
                    setDialog();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void setDialog() {

        // The application context outlives this activity, which is why the intents below add
        // FLAG_ACTIVITY_NEW_TASK.
        Context context = getApplicationContext();

        currentTime = opr.getCreateTime();

        int count = SharedPrefUtils.readIntFromSP(getApplication(), AppConstant.countSet, 0);
        localTime = SharedPrefUtils.readStringFromSP(context, "TimeSet", "CurrentTime");
        if (opr.isDialog()){
            // isDialog() is already true, so this branch runs when count is 0 or no time is
            // stored. Writing count and time first routes the next run to the else branch, even if
            // no prompt opens now.
            if ((opr.isDialog() && count == 0) || localTime == null) {
                //更新当前时间
                SharedPrefUtils.writeIntToSP(getApplication(), AppConstant.countSet, 1);
                SharedPrefUtils.writeStringToSP(getApplication(), "TimeSet", "CurrentTime", currentTime);
                // An empty detail string suppresses the prompt, and this activity then stays until
                // onStop finishes it.
                if (opr.isOpenDialog() && !"".equals(opr.getDetial())) {
                    Intent intent = new Intent(context, RegulateActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(AppConstant.titleText, opr.getDetial());
                    bundle.putString("package", opr.getAppPackage());
                    bundle.putString("time", opr.getCreateTime());
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
                    // The switch animation is removed and this activity is finished, so only the
                    // prompt stays on screen.
                    overridePendingTransition(0,0);
                    finish();
                }
            }else{

                String localTime = SharedPrefUtils.readStringFromSP(context, "TimeSet", "CurrentTime");
                if (localTime != null && !"".equals(localTime)) {
                    Date serverTime = changeToDate(opr.getCreateTime());
                    Date storedTime = changeToDate(SharedPrefUtils.readStringFromSP(context, "TimeSet", "CurrentTime"));
                    //服务器的时间大于本地记录的时间时才弹出对话框
                    if (serverTime.getTime() > storedTime.getTime()) {
                        if (!opr.getDetial().equals("") && opr.isOpenDialog()) {
                            Intent intent = new Intent(context, RegulateActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString(AppConstant.titleText, opr.getDetial());
                            bundle.putString("package", opr.getAppPackage());
                            bundle.putString("time", opr.getCreateTime());
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            context.startActivity(intent);
                            overridePendingTransition(0,0);
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * String转换为date类型
     * @param sdate
     * @return date
     */
    public Date changeToDate(String sdate) {
        // Parses the pattern in the default time zone. On a ParseException it prints the trace and
        // returns null.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = df.parse(sdate.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //返回date
        return date;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every onStop means leaving the screen ends this activity, so a later launch
        // creates a new instance and a new request.
        finish();
    }
}
