/*
 * Binds shelf books into list rows that show cover, title, latest chapter and a pinned mark, with
 * the same holder flow as the grid mode: createView inflates the row and caches its views, setData
 * keeps the book, and bindView fills the views. Cover loading goes through
 * BookGridAdapter.loadCover, so local and online books are handled exactly as in the grid.
 */
package mf.xs.xsgm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mf.xs.xsgm.R;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 书架的列表模式：封面、书名、最新章节、置顶标记
 */
public class BookListAdapter extends BaseRecyclerAdapter<CollBookBean> {

    @Override
    protected ItemHolder<CollBookBean> createItemHolder() {
        return new ListHolder();
    }

    static class ListHolder implements ItemHolder<CollBookBean> {
        private CollBookBean book;
        private ImageView coverImage;
        private ImageView topIcon;
        private TextView titleView;
        private TextView lastChapterView;

        @Override
        public View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bookshelf_list, parent, false);
            coverImage = (ImageView) view.findViewById(R.id.item_bookshelf_cover_list);
            topIcon = (ImageView) view.findViewById(R.id.item_bs_to_top);
            titleView = (TextView) view.findViewById(R.id.item_bookshelf_list_title);
            lastChapterView = (TextView) view.findViewById(R.id.item_bookshelf_list_lastchapter);
            return view;
        }

        @Override
        public void setData(CollBookBean data) {
            book = data;
        }

        @Override
        public void bindView(View itemView) {
            BookGridAdapter.loadCover(coverImage, book);
            titleView.setText(book.getTitle());
            // A null latest chapter shows only the prefix, so the row reads '最新：' rather than
            // '最新：null'.
            lastChapterView.setText("最新：" + (book.getLastChapter() == null ? "" : book.getLastChapter()));
            // The mark is set in both directions so a reused row never keeps another book's mark.
            topIcon.setVisibility(book.getIsTop() ? View.VISIBLE : View.GONE);
        }
    }
}
