/*
 * Scans external storage for .txt files off the main thread and lists each by name and parent
 * folder. A tap saves that file as a local shelf book and then posts a TaskJumpBean on the bus.
 * The scan and the save both run through applyIoToMain, and their subscriptions share one
 * CompositeDisposable that is cleared on destroy.
 */
package mf.xs.xsgm.ui.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.utils.DateUtils;
import app.utils.RxUtils;
import app.utils.ToastUtils;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 本地导入：列出存储卡上的 txt 文件，点一个加入书架
 */
public class FileSystemActivity extends AppCompatActivity {

    private final FileAdapter mAdapter = new FileAdapter();
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_system);
        RecyclerView list = (RecyclerView) findViewById(R.id.file_list);
        View emptyView = findViewById(R.id.file_empty);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((view, position) -> importBook(mAdapter.getItem(position)));
        // The whole tree is walked before anything is shown. An exception anywhere in the walk
        // shows a single toast and no list.
        mDisposable.add(Single.fromCallable(() -> {
            List<File> files = new ArrayList<>();
            findTxtFiles(Environment.getExternalStorageDirectory(), files);
            return files;
        }).compose(RxUtils::applyIoToMain).subscribe(files -> {
            mAdapter.refreshItems(files);
            // The empty view appears only after a scan that found no files.
            emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        }, e -> ToastUtils.show("读取文件失败")));
    }

    /** 递归查找目录下的 txt 文件（跳过隐藏文件） */
    private static void findTxtFiles(File dir, List<File> result) {
        File[] files = dir.listFiles();
        // listFiles returns null for unreadable directories or I/O errors; those are skipped
        // instead of ending the scan.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Names starting with a dot are skipped for folders too, so nothing under a hidden
            // folder is listed.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findTxtFiles(file, result);
            } else if (file.getName().toLowerCase().endsWith(".txt")) {
                result.add(file);
            }
        }
    }

    /** 本地书：封面是文件路径；id 由路径得出（书架删书时按 id 删缓存，id 不能是源文件） */
    private void importBook(File file) {
        String name = file.getName();
        CollBookBean book = new CollBookBean();
        // The id depends only on the absolute path, so importing the same file again gives the
        // same id. For example, a path hash of -1 becomes local_ffffffff.
        book.set_id("local_" + Integer.toHexString(file.getAbsolutePath().hashCode()));
        book.setLocal(true);
        book.setCover(file.getAbsolutePath());
        // Cutting four characters removes the extension whatever its case: Story.TXT becomes
        // Story.
        book.setTitle(name.substring(0, name.length() - ".txt".length()));
        // lastRead is stamped with the import time, with a literal T between the date and the
        // time.
        book.setLastRead(DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
        mDisposable.add(Single.fromCallable(() -> {
            BookDbManager.getInstance().saveCollBook(book);
            return book;
        }).compose(RxUtils::applyIoToMain).subscribe(savedBook -> {
            // book and savedBook are the same object, so either one gives the title.
            ToastUtils.show("已加入书架：" + book.getTitle());
            TaskJumpBean taskJumpBean = new TaskJumpBean();
            taskJumpBean.setId(3);
            // The jump event is posted only after the save succeeds.
            RxBus.getInstance().post(taskJumpBean);
        }, e -> ToastUtils.show("加入书架失败")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes a pending scan or save, so their callbacks do not run after the activity
        // is gone.
        mDisposable.clear();
    }

    static class FileAdapter extends BaseRecyclerAdapter<File> {
        @Override
        protected ItemHolder<File> createItemHolder() {
            return new ItemHolder<File>() {
                private File file;

                @Override
                public View createView(ViewGroup parent) {
                    return LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.simple_list_item_2, parent, false);
                }

                @Override
                public void setData(File data) {
                    file = data;
                }

                // text1 shows the file name and text2 the path of its folder.
                @Override
                public void bindView(View itemView) {
                    ((TextView) itemView.findViewById(android.R.id.text1)).setText(file.getName());
                    ((TextView) itemView.findViewById(android.R.id.text2)).setText(file.getParent());
                }
            };
        }
    }
}
