/*
 * Binds shelf books into grid cells that show cover, title, author and a pinned mark.
 * BaseRecyclerAdapter gets a GridHolder from createItemHolder. Its createView inflates the cell
 * and caches its views, setData stores the book, and bindView fills the cached views from that
 * book. loadCover is shared with BookListAdapter, so both shelf layouts load covers the same way.
 */
package mf.xs.xsgm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import mf.xs.xsgm.R;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 书架的书封模式：封面、书名、作者、置顶标记
 */
public class BookGridAdapter extends BaseRecyclerAdapter<CollBookBean> {

    @Override
    protected ItemHolder<CollBookBean> createItemHolder() {
        return new GridHolder();
    }

    /** 加载封面；本地书没有封面，显示默认图 */
    static void loadCover(ImageView coverImage, CollBookBean book) {
        // For local books, any Glide request on the view is cleared first, so a reused cell cannot
        // later receive an online book's cover.
        if (book.isLocal()) {
            Glide.clear(coverImage);
            coverImage.setImageResource(R.drawable.ic_book_loading);
        } else {
            Glide.with(coverImage.getContext())
                    .load("http://statics.zhuishushenqi.com" + book.getCover())
                    .placeholder(R.drawable.ic_book_loading)
                    .error(R.drawable.ic_load_error)
                    .centerCrop()
                    .into(coverImage);
        }
    }

    /**
     * Holds one cell's views. createView must run before bindView, which uses the cached views,
     * and setData must run before bindView, which reads the stored book.
     */
    static class GridHolder implements ItemHolder<CollBookBean> {
        private CollBookBean book;
        private ImageView coverImage;
        private ImageView topIcon;
        private TextView titleView;
        private TextView authorView;

        @Override
        public View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bookself_gride, parent, false);
            coverImage = (ImageView) view.findViewById(R.id.item_bookself_cover);
            topIcon = (ImageView) view.findViewById(R.id.item_bs_to_top);
            titleView = (TextView) view.findViewById(R.id.item_bs_gride_title);
            authorView = (TextView) view.findViewById(R.id.item_bs_gride_author);
            return view;
        }

        @Override
        public void setData(CollBookBean data) {
            book = data;
        }

        @Override
        public void bindView(View itemView) {
            loadCover(coverImage, book);
            titleView.setText(book.getTitle());
            authorView.setText(book.getAuthor());
            // The mark is set in both directions because a reused cell may have shown another
            // book.
            topIcon.setVisibility(book.getIsTop() ? View.VISIBLE : View.GONE);
        }
    }
}
