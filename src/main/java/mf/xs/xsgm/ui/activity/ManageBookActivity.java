/*
 * Lets the user tick books from the stored shelf and delete them together with their stored
 * chapters. onCreate loads all shelf books into ManageAdapter through a Single. Each row tap
 * toggles that book in the mChecked set, and each row's checkbox reads its state from the same set
 * when it is bound. The delete button copies the set and deletes each book and its chapters inside
 * a Single. On success it removes those books from the list, empties the set and posts an id-3
 * TaskJumpBean on RxBus. All of this work is held in one CompositeDisposable that is cleared in
 * onDestroy.
 */
package mf.xs.xsgm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * 批量管理：勾选书架上的书，一起删除（连同章节）
 */
public class ManageBookActivity extends AppCompatActivity {

    private final ManageAdapter mAdapter = new ManageAdapter();
    /**
     * Books ticked for deletion, shared by the click listener, deleteChecked and the row binder,
     * so a row shows as checked only while its book is in this set. Membership depends on
     * CollBookBean's equals and hashCode.
     */
    private final Set<CollBookBean> mChecked = new HashSet<>();
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_book);
        RecyclerView list = (RecyclerView) findViewById(R.id.manage_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((view, position) -> {
            CollBookBean book = mAdapter.getItem(position);
            // remove returns false when the book was not ticked, so one tap adds the book and the
            // next tap removes it.
            if (!mChecked.remove(book)) {
                mChecked.add(book);
            }
        });
        findViewById(R.id.manage_delete).setOnClickListener(v -> deleteChecked());
        // A successful load replaces all rows. On failure the list stays empty and only a toast is
        // shown.
        mDisposable.add(Single.fromCallable(() -> BookDbManager.getInstance().getCollBooks())
                .compose(RxUtils::applyIoToMain)
                .subscribe(mAdapter::refreshItems, e -> ToastUtils.show("读取书架失败")));
    }

    private void deleteChecked() {
        if (mChecked.isEmpty()) {
            ToastUtils.show("请选择要删除的书");
            return;
        }
        // Snapshot of the ticked books, so the background loop and the later removal from the list
        // work on the same books even if the set changes in between.
        List<CollBookBean> books = new ArrayList<>(mChecked);
        mDisposable.add(Single.fromCallable(() -> {
            for (CollBookBean book : books) {
                BookDbManager.getInstance().deleteCollBook(book);
                // Each book row is deleted before its chapters, which are found by the book's id.
                // An exception stops the loop and goes to the error toast, so books deleted before
                // it stay deleted while the list and the ticks are left unchanged.
                BookDbManager.getInstance().deleteBookChapters(book.get_id());
            }
            return books.size();
        }).compose(RxUtils::applyIoToMain).subscribe(count -> {
            for (CollBookBean book : books) {
                mAdapter.removeItem(book);
            }
            mChecked.clear();
            ToastUtils.show("已删除" + count + "本书");
            TaskJumpBean taskJumpBean = new TaskJumpBean();
            taskJumpBean.setId(3);
            RxBus.getInstance().post(taskJumpBean);
        }, e -> ToastUtils.show("删除失败")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing cancels pending loads and deletes, so their callbacks do not reach the adapter
        // of a destroyed activity.
        mDisposable.clear();
    }

    class ManageAdapter extends BaseRecyclerAdapter<CollBookBean> {
        @Override
        protected ItemHolder<CollBookBean> createItemHolder() {
            return new ItemHolder<CollBookBean>() {
                private CollBookBean book;

                @Override
                public View createView(ViewGroup parent) {
                    return LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_manage_book, parent, false);
                }

                @Override
                public void setData(CollBookBean data) {
                    book = data;
                }

                @Override
                public void bindView(View itemView) {
                    CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.manage_item_cb);
                    checkBox.setText(book.getTitle());
                    // The checked state comes from mChecked and not from the checkbox itself, so a
                    // reused row shows the state of its current book.
                    checkBox.setChecked(mChecked.contains(book));
                }
            };
        }
    }
}
