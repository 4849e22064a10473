/*
 * Binds BookListBean items into cells with a cover and a title; SearchBookActivity uses it for its
 * result grid. The holder caches its two views in createView, keeps the item passed to setData and
 * loads the cover in bindView.
 */
package mf.xs.xsgm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import mf.xs.xsgm.R;
import mf.xs.xsgm.model.bean.BookListBean;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 书单（推荐、搜索、作者作品）：封面和书名
 */
public class RecommendAdapter extends BaseRecyclerAdapter<BookListBean> {

    @Override
    protected ItemHolder<BookListBean> createItemHolder() {
        return new RecommendHolder();
    }

    static class RecommendHolder implements ItemHolder<BookListBean> {
        private BookListBean book;
        private ImageView coverView;
        private TextView titleView;

        @Override
        public View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_detial_recommend, parent, false);
            coverView = (ImageView) view.findViewById(R.id.item_recommend_cover);
            titleView = (TextView) view.findViewById(R.id.item_recommend_title);
            return view;
        }

        @Override
        public void setData(BookListBean data) {
            book = data;
        }

        /**
         * There is no local-book case here, unlike loadCover. Every item's cover path gets the
         * image host prefix and is loaded through Glide, with a loading placeholder and an error
         * image.
         */
        @Override
        public void bindView(View itemView) {
            //封面地址和详情页一样拼接
            Glide.with(itemView.getContext()).load("http://statics.zhuishushenqi.com" + book.getCover())
                    .placeholder(R.drawable.ic_book_loading).error(R.drawable.ic_load_error)
                    .centerCrop().into(coverView);
            titleView.setText(book.getTitle());
        }
    }
}
