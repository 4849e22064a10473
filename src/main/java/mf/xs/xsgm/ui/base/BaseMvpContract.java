/*
 * Declares the marker view type and a presenter base. The presenter holds its view between
 * attachView and detachView and owns a set of disposables that detachView clears.
 */
package mf.xs.xsgm.ui.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public interface BaseMvpContract {

    interface BaseView {
    }

    abstract class BasePresenter<V extends BaseView> {
        protected V mView;
        private final CompositeDisposable mDisposable = new CompositeDisposable();

        public void attachView(V view) {
            mView = view;
        }

        public void detachView() {
            mDisposable.clear();
            // mView is null after detach, so a callback that arrives late must check it before
            // use.
            mView = null;
        }

        protected void addDisposable(Disposable disposable) {
            mDisposable.add(disposable);
        }
    }
}
