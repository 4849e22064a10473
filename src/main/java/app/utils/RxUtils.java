/*
 * RxJava 2 helpers. Two methods make a Single or an Observable subscribe on the io scheduler and
 * deliver on the Android main thread. There is also a small immutable pair type, and a zip that
 * waits for a detail Single and two comment-list Singles and combines their results into one
 * DetailBean.
 */
package app.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import mf.xs.xsgm.model.bean.CommentBean;
import mf.xs.xsgm.model.bean.DetailBean;

public class RxUtils {
    /**
     * 在io线程执行操作，在主线程接收结果
     */
    public static <T> SingleSource<T> applyIoToMain(Single<T> source) {
        // subscribeOn moves the upstream work to io, and observeOn moves delivery to the main
        // thread, so any operators the caller adds afterwards also run on main. The result is
        // typed as SingleSource, which exposes only subscribe.
        return source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableSource<T> applyObservableIoToMain(Observable<T> source) {
        return source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 通用的Pair对象构建方法
     */
    public static <T, R> Pair<T, R> newPair(T first, R second) {
        return new Pair<>(first, second);
    }

    /**
     * Both fields are final. equals and hashCode are not overridden, so two pairs with equal
     * contents are still different objects.
     */
    public static class Pair<A, B> {
        public final A first;
        public final B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }
    }

    public static <T> Single<DetailBean<T>> zipDetailBean(Single<T> detailSingle, Single<List<CommentBean>> commentsSingle, Single<List<CommentBean>> highlightsSingle) {
        // Emits once after all three sources succeed. If any source errors, the zipped Single
        // errors and the other subscriptions are disposed.
        return Single.zip(detailSingle, commentsSingle, highlightsSingle, new Function3<T, List<CommentBean>, List<CommentBean>, DetailBean<T>>() {
            @Override
            public DetailBean<T> apply(T source, List<CommentBean> commentBeans, List<CommentBean> highlights) throws Exception {
                return new DetailBean<>(source, commentBeans, highlights);
            }
        });
    }

}
