/*
 * Holds the long-click callback; returning true consumes the long press.
 */
package mf.xs.xsgm.ui.base.adapter;

import android.view.View;

public class ItemListeners {

    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }
}
