/*
 * Base for activities that pair with a presenter. onCreate sets the layout from getLayoutId, binds
 * ButterKnife views, gets and attaches the presenter, then calls four empty hooks in a fixed order
 * for subclasses to override. onDestroy detaches the presenter, cancels every disposable added
 * through addDisposable and unbinds the views.
 */
package mf.xs.xsgm.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseMVPActivity extends AppCompatActivity implements BaseMvpContract.BaseView {

    protected BaseMvpContract.BasePresenter mPresenter;
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private Unbinder mUnbinder;

    protected abstract BaseMvpContract.BasePresenter getPresenter();

    protected abstract int getLayoutId();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mUnbinder = ButterKnife.bind(this);
        // getPresenter runs after binding, so the views already exist. Its result must not be
        // null, since it is attached at once and detached in onDestroy.
        mPresenter = getPresenter();
        mPresenter.attachView(this);
        // The hooks run after the presenter is attached, so initData can already call it.
        initActivity(savedInstanceState);
        initViews();
        bindListeners();
        initData();
    }

    protected void initActivity(Bundle savedInstanceState) {
    }

    protected void initViews() {
    }

    protected void bindListeners() {
    }

    protected void initData() {
    }

    protected void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.detachView();
        mDisposable.clear();
        mUnbinder.unbind();
    }
}
