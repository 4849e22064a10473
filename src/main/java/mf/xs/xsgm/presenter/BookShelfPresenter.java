/*
 * Loads and maintains the shelf. It reads saved books from the local database, checks remote books
 * for newer chapters, fetches catalogues that are still missing, and loads gender-based
 * recommendations and promotion ads. Database work happens inside Rx chains composed with
 * applyIoToMain. Each result or error is reported to the view through its own callback.
 */
package mf.xs.xsgm.presenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.utils.RxUtils;
import io.reactivex.Observable;
import io.reactivex.Single;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.model.remote.RemoteRepository;
import mf.xs.xsgm.presenter.contract.BookShelfContract;

public class BookShelfPresenter extends BookShelfContract.Presenter {

    @Override
    public void refreshCollBooks() {
        addDisposable(Single.fromCallable(() -> BookDbManager.getInstance().getCollBooks())
                .compose(RxUtils::applyIoToMain)
                .subscribe(books -> mView.onBooksLoaded(books), e -> mView.onLoadFailed()));
    }

    /** 向书籍接口查询最新章节，保存有更新的书 */
    @Override
    public void updateCollBooks(List<CollBookBean> books) {
        // Books marked local are skipped because they have no remote counterpart. The ids keep the
        // input order, and an empty list is still sent to the request.
        List<String> ids = new ArrayList<>();
        for (CollBookBean book : books) {
            if (!book.isLocal()) {
                ids.add(book.get_id());
            }
        }
        addDisposable(RemoteRepository.getBookUpdates(ids)
                .map(updates -> {
                    int count = 0;
                    for (CollBookBean update : updates) {
                        // Each update is matched against the stored copy, not the passed-in list,
                        // so a book no longer in the database (lookup returns null) is ignored.
                        CollBookBean book = BookDbManager.getInstance().getCollBook(update.get_id());
                        // Only a changed updated value counts. For example, three updates returned
                        // with one differing timestamp saves that one book and reports 1 to
                        // onUpdateCount.
                        if (book != null && !update.getUpdated().equals(book.getUpdated())) {
                            book.setUpdated(update.getUpdated());
                            book.setLastChapter(update.getLastChapter());
                            BookDbManager.getInstance().saveCollBook(book);
                            count++;
                        }
                    }
                    return count;
                })
                .compose(RxUtils::applyIoToMain)
                .subscribe(count -> mView.onUpdateCount(count), e -> mView.onLoadFailed()));
    }

    /** 为书架上还没有目录的书取目录 */
    @Override
    public void syncCollBooks(List<CollBookBean> books) {
        // The caller's list is copied before iterating. Only remote books still in the database
        // with no stored chapters pass the filter, and their catalogues are fetched one after
        // another by concatMapSingle, each saved as it arrives. Success and error both end in
        // onLoadFinished, so a failed fetch stops the rest but the view is still told.
        addDisposable(Observable.fromIterable(new ArrayList<>(books))
                .filter(book -> !book.isLocal() && BookDbManager.getInstance().getCollBook(book.get_id()) != null
                        && BookDbManager.getInstance().getBookChapters(book.get_id()).isEmpty())
                .concatMapSingle(book -> RemoteRepository.getBookChapters(book.get_id()))
                .doOnNext(chapters -> BookDbManager.getInstance().saveBookChapters(chapters))
                .toList()
                .compose(RxUtils::applyIoToMain)
                .subscribe(chapters -> mView.onLoadFinished(), e -> mView.onLoadFinished()));
    }

    /**
     * Recommendations arrive through onBooksRefreshed, while a failure reuses onLoadFailed, the
     * same callback as the shelf load and the update check.
     */
    @Override
    public void loadRecommendBooks(Context context, int gender) {
        addDisposable(RemoteRepository.getGenderBooks(gender)
                .compose(RxUtils::applyIoToMain)
                .subscribe(books -> mView.onBooksRefreshed(books), e -> mView.onLoadFailed()));
    }

    @Override
    public void loadPromotionAds(int position, String deviceId, String androidId, String mac, String userAgent) {
        addDisposable(RemoteRepository.getPromotionAds(position, deviceId, androidId, mac, userAgent)
                .compose(RxUtils::applyIoToMain)
                .subscribe(ads -> {
                    // An empty ad list is handled like a failure: both hide the ad slot rather
                    // than show it empty.
                    if (ads.isEmpty()) {
                        mView.onAdHidden();
                    } else {
                        mView.onAdsLoaded(ads);
                    }
                }, e -> mView.onAdHidden()));
    }
}
