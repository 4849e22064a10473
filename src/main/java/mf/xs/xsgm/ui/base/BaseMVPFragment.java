/*
 * Fragment counterpart of the activity base. onCreateView inflates getLayoutId without attaching
 * it to the container. onViewCreated binds the views, creates and attaches a presenter, then runs
 * initView, initListeners and initRxListeners in that order. onDestroyView undoes all of this, so
 * the presenter and disposables belong to one view, and a new presenter is created each time the
 * view is created again.
 */
package mf.xs.xsgm.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseMVPFragment extends Fragment implements BaseMvpContract.BaseView {

    protected BaseMvpContract.BasePresenter mPresenter;
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private Unbinder mUnbinder;

    protected abstract BaseMvpContract.BasePresenter createPresenter();

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUnbinder = ButterKnife.bind(this, view);
        mPresenter = createPresenter();
        mPresenter.attachView(this);
        // This overload takes only a Bundle and is not the framework's onCreateView; a subclass
        // can override it to change the hook sequence.
        onCreateView(savedInstanceState);
    }

    protected void onCreateView(Bundle savedInstanceState) {
        initView(savedInstanceState);
        initListeners();
        initRxListeners();
    }

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initListeners() {
    }

    protected void initRxListeners() {
    }

    protected void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPresenter.detachView();
        // clear, rather than dispose, keeps the composite usable for the fragment's next view.
        mDisposable.clear();
        mUnbinder.unbind();
    }
}
