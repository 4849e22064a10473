/*
 * Runs whole-book downloads in the background. Bus events add tasks, and each task fetches the
 * catalogue, stores it, then fetches and stores every chapter body in turn. The service stops
 * itself once no listed task is still loading. The task list is shared with bound clients through
 * the binder, and bus events and results both arrive on the main thread.
 */
package mf.xs.xsgm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.utils.RxUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.model.bean.BookChapterBean;
import mf.xs.xsgm.model.bean.DownloadTaskBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.model.remote.RemoteRepository;

/**
 * 整本下载：在 RxBus 上接收下载任务，把书的目录和每一章的正文存进数据库
 */
public class DownloadService extends Service {

    //任务状态：0 等待
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_FINISH = 2;
    private static final int STATUS_ERROR = 3;

    /**
     * Keeps accepted tasks, finished ones included, so a book already downloaded is not queued
     * again. Failed tasks are removed.
     */
    private final List<DownloadTaskBean> mTaskList = new ArrayList<>();
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    public class DownloadBinder extends Binder {
        public List<DownloadTaskBean> getDownloadTaskList() {
            // Returns the live list, not a copy, so clients see status changes as they happen.
            return mTaskList;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tasks are observed on the main thread, the same thread where download results land. That
        // way addTask and finishTask change mTaskList from one thread.
        mDisposable.add(RxBus.getInstance().toObservable(DownloadTaskBean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::addTask));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    private void addTask(DownloadTaskBean task) {
        //每本书只下载一次
        for (DownloadTaskBean t : mTaskList) {
            // Duplicates are matched by book id: posting a book whose task is still listed does
            // nothing.
            if (t.getBookId().equals(task.getBookId())) {
                return;
            }
        }
        mTaskList.add(task);
        //页面解除绑定后继续下载，全部下完再停
        startService(new Intent(this, DownloadService.class));
        // The status is set before the request starts, so any finishTask scan sees this task as
        // loading.
        task.setStatus(STATUS_LOADING);
        mDisposable.add(RemoteRepository.getBookChapters(task.getBookId())
                .map(chapters -> {
                    BookDbManager db = BookDbManager.getInstance();
                    db.saveBookChapters(chapters);
                    for (BookChapterBean chapter : chapters) {
                        // blockingGet waits for each body in turn, so chapters download one by
                        // one. Any single failure sends the whole task to STATUS_ERROR, while
                        // chapters saved before it stay in the database.
                        chapter.setBody(RemoteRepository.getChapterBody(chapter.getLink()).blockingGet());
                        // Each chapter is saved again with its body right after fetching, so
                        // progress is stored chapter by chapter.
                        db.saveBookChapters(Collections.singletonList(chapter));
                    }
                    return task;
                })
                .compose(RxUtils::applyIoToMain)
                .subscribe(t -> finishTask(t, STATUS_FINISH), e -> finishTask(task, STATUS_ERROR)));
    }

    private void finishTask(DownloadTaskBean task, int status) {
        // The service stops only when no listed task is loading. With two running tasks, the first
        // to finish sees the second still loading and returns early. The second then finds none
        // loading and calls stopSelf.
        task.setStatus(status);
        if (status == STATUS_ERROR) {
            //失败的任务移出列表，之后可以再下载
            mTaskList.remove(task);
        }
        for (DownloadTaskBean t : mTaskList) {
            if (t.getStatus() == STATUS_LOADING) {
                return;
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels running downloads together with the bus subscription.
        mDisposable.dispose();
    }
}
