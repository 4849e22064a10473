/*
 * Shows plain tag strings, one TextView per row. The holder inflates the row and finds its text
 * view in createView, and bindView writes the string given to setData.
 */
package mf.xs.xsgm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mf.xs.xsgm.R;
import mf.xs.xsgm.ui.base.adapter.BaseRecyclerAdapter;

/**
 * 详情页的标签
 */
public class TagAdapter extends BaseRecyclerAdapter<String> {

    @Override
    protected ItemHolder<String> createItemHolder() {
        return new TagHolder();
    }

    static class TagHolder implements ItemHolder<String> {
        private String tag;
        private TextView tagView;

        @Override
        public View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_detial_tag, parent, false);
            tagView = (TextView) view.findViewById(R.id.item_tag_name);
            return view;
        }

        @Override
        public void setData(String data) {
            tag = data;
        }

        @Override
        public void bindView(View itemView) {
            tagView.setText(tag);
        }
    }
}
