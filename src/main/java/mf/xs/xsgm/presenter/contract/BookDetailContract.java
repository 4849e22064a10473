/*
 * Pairs the detail screen's view callbacks with the presenter operations that trigger them. The
 * presenter is bound to a BookDetailView through BasePresenter and calls these methods back as its
 * requests finish.
 */
package mf.xs.xsgm.presenter.contract;

import java.util.List;

import mf.xs.xsgm.model.bean.BookDetailBean;
import mf.xs.xsgm.model.bean.BookListBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.DetialCommentBean;
import mf.xs.xsgm.ui.base.BaseMvpContract;

public interface BookDetailContract {

    interface BookDetailView extends BaseMvpContract.BaseView {
        void onLoadStart();

        void hideLoading();

        void onEmptyResult();

        void onNoData();

        void showBookDetail(BookDetailBean bean);

        void showComments(List<DetialCommentBean> comments);

        void showRecommendations(List<BookListBean> books);

        /**
         * Called when the detail request fails; enableReading is called right after a successful
         * showBookDetail.
         */
        void disableReading();

        void enableReading();

        void onAddShelfSucceeded();

        void onAddShelfFailed();
    }

    /**
     * Implementations reach the view through mView and register their subscriptions with
     * addDisposable, both inherited from BasePresenter.
     */
    abstract class BookDetailPresenter extends BaseMvpContract.BasePresenter<BookDetailView> {
        public abstract void refreshBookDetail(String bookId);

        public abstract void addToBookShelf(CollBookBean collBook);

        public abstract void downloadBook(CollBookBean collBook);
    }
}
