/*
 * Binds detail-page comments into rows that show the nickname and the content. Each CommentHolder
 * inflates its row once in createView, keeps the comment passed to setData and writes both texts
 * in bindView.
 */
package mf.xs.xsgm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mf.xs.xsgm.R;
import mf.xs.xsgm.model.bean.DetialCommentBean;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 详情页的热评：评论人和内容
 */
public class CommentAdapter extends BaseRecyclerAdapter<DetialCommentBean> {

    @Override
    protected ItemHolder<DetialCommentBean> createItemHolder() {
        return new CommentHolder();
    }

    /**
     * The views are looked up once in createView and reused by each later bindView. bindView needs
     * setData to have run first, because it reads the stored comment.
     */
    static class CommentHolder implements ItemHolder<DetialCommentBean> {
        private DetialCommentBean comment;
        private TextView nicknameView;
        private TextView contentView;

        @Override
        public View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_detial_comment, parent, false);
            nicknameView = (TextView) view.findViewById(R.id.item_comment_nickname);
            contentView = (TextView) view.findViewById(R.id.item_comment_content);
            return view;
        }

        @Override
        public void setData(DetialCommentBean data) {
            comment = data;
        }

        @Override
        public void bindView(View itemView) {
            nicknameView.setText(comment.getNickname());
            contentView.setText(comment.getContent());
        }
    }
}
