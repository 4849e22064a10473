/*
 * Decides, after a fixed delay, whether to open RegulateActivity with text fetched as online
 * parameters. setDialog(Context, String) runs the request on a worker thread, records the channel,
 * waits twelve seconds and then runs the private check. That check reads the shown-count and the
 * last stored time from shared preferences. On a first run (count 0 or no stored time) it stores
 * the server time and marks the count, and later runs open the activity only when the server time
 * is newer than the stored one. RegulateActivity writes the same preference keys when the user
 * answers.
 */
package dornebex.example.mylibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import dornebex.example.mylibrary.util.OnlineParameterRequest;
import dornebex.example.mylibrary.util.SharedPrefUtils;

public class InitDialog {

    private OnlineParameterRequest opr;

    private Context context;

    private String localTime;
    private String currentTime;

    private String channel;
    public void setDialog(Context context, String channel){

        this.context = context;
        this.channel = channel;

        opr = new OnlineParameterRequest();

        new Thread(new Runnable() {
            @Override
            public void run() {

                opr.initRequest();
                OnlineParameterRequest.setUmChannel(channel);
                try {

                    // The private check runs on this worker thread, not the main thread, twelve
                    // seconds after initRequest returns.
                    Thread.sleep(12*1000);
                    setDialog();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setDialog(){

        currentTime = opr.getCreateTime();

        int count = SharedPrefUtils.readIntFromSP(context, AppConstant.countSet, 0);
        localTime = SharedPrefUtils.readStringFromSP(context, "TimeSet", "CurrentTime");
        if (opr.isDialog()){
            // The inner isDialog() call is already true here, so this branch runs when count is 0
            // or no time is stored. Count and time are written before the prompt opens, so the
            // next run takes the else branch even if no prompt is shown now.
            if ((opr.isDialog() && count == 0) || localTime == null) {
                //更新当前时间
                SharedPrefUtils.writeIntToSP(context, AppConstant.countSet, 1);
                SharedPrefUtils.writeStringToSP(context, "TimeSet", "CurrentTime", currentTime);
                // An empty detail string suppresses the prompt. The text travels under the
                // TitleText key that RegulateActivity reads back.
                if (opr.isOpenDialog() && !"".equals(opr.getDetial())) {
                    Intent intent = new Intent(context, RegulateActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(AppConstant.titleText, opr.getDetial());
                    bundle.putString("package", opr.getAppPackage());
                    bundle.putString("time", opr.getCreateTime());
                    intent.putExtras(bundle);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the passed context may not be an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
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
                        }
                    }
                }
            }


        }
    }
    /**
     * String转换为date类型
     * @param sdate 时间字符串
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
}
