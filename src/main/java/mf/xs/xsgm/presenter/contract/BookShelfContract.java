/*
 * Defines the shelf screen's contract. View lists the results the shelf presenter reports, and
 * Presenter lists the loads it can start, each answered through one or more of those callbacks.
 */
package mf.xs.xsgm.presenter.contract;

import android.content.Context;

import java.util.List;

import mf.xs.xsgm.model.bean.ADInfoBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.ui.base.BaseMvpContract;

public interface BookShelfContract {

    interface View extends BaseMvpContract.BaseView {
        void onBooksLoaded(List<CollBookBean> books);

        /**
         * In the shown presenter, the shelf load, the update check and the recommendation load all
         * report failure here, so the view cannot tell which of them failed.
         */
        void onLoadFailed();

        /**
         * Reported after the catalogue sync whether it succeeded or failed.
         */
        void onLoadFinished();

        void onUpdateCount(int count);

        void onMessage(String msg);

        void onBooksRefreshed(List<CollBookBean> books);

        void onAdsLoaded(List<ADInfoBean> ads);

        /**
         * Sent both when the ad list is empty and when the ad request fails.
         */
        void onAdHidden();
    }

    abstract class Presenter extends BaseMvpContract.BasePresenter<View> {
        public abstract void refreshCollBooks();

        public abstract void updateCollBooks(List<CollBookBean> books);

        public abstract void syncCollBooks(List<CollBookBean> books);

        public abstract void loadRecommendBooks(Context context, int gender);

        public abstract void loadPromotionAds(int position, String deviceId, String androidId, String mac,
                                              String userAgent);
    }
}
