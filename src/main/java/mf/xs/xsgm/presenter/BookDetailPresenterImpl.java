/*
 * Drives the book detail screen. One refresh fires three separate remote requests for detail, hot
 * comments and recommendations, and each reports to the view on its own. Adding to the shelf
 * writes the book to the local database inside an Rx chain. Downloading only posts a task on the
 * bus. Each subscription is registered through addDisposable, and results reach the view through
 * mView.
 */
package mf.xs.xsgm.presenter;

import app.utils.RxUtils;
import io.reactivex.Single;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.DownloadTaskBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.model.remote.RemoteRepository;
import mf.xs.xsgm.presenter.contract.BookDetailContract;

public class BookDetailPresenterImpl extends BookDetailContract.BookDetailPresenter {

    @Override
    public void refreshBookDetail(String bookId) {
        // The three requests below are not chained, so they can finish in any order. A failed
        // detail request disables reading and hides loading, while comments and recommendations
        // still report their own outcome.
        mView.onLoadStart();
        addDisposable(RemoteRepository.getBookDetail(bookId)
                .compose(RxUtils::applyIoToMain)
                .subscribe(bean -> {
                    mView.showBookDetail(bean);
                    mView.enableReading();
                }, e -> {
                    mView.disableReading();
                    mView.hideLoading();
                }));
        addDisposable(RemoteRepository.getHotComments(bookId)
                .compose(RxUtils::applyIoToMain)
                .subscribe(comments -> mView.showComments(comments), e -> mView.onNoData()));
        addDisposable(RemoteRepository.getRecommendBooks(bookId)
                .compose(RxUtils::applyIoToMain)
                .subscribe(books -> mView.showRecommendations(books), e -> mView.onEmptyResult()));
    }

    @Override
    public void addToBookShelf(CollBookBean collBook) {
        // The save is wrapped in fromCallable so it runs on subscription under applyIoToMain's
        // schedulers. Returning the book only gives the Single a value to emit.
        addDisposable(Single.fromCallable(() -> {
            BookDbManager.getInstance().saveCollBook(collBook);
            return collBook;
        }).compose(RxUtils::applyIoToMain)
                .subscribe(book -> mView.onAddShelfSucceeded(), e -> mView.onAddShelfFailed()));
    }

    /** 把整本书交给下载服务（页面已绑定它，它在 RxBus 上接收任务） */
    @Override
    public void downloadBook(CollBookBean collBook) {
        // Only the book id is set on the task; its status is left at its default for the receiver
        // to change.
        DownloadTaskBean task = new DownloadTaskBean();
        task.setBookId(collBook.get_id());
        RxBus.getInstance().post(task);
    }
}
