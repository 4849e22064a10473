/*
 * Immutable group of a detail object of any type with its comment and highlight lists. The lists
 * are stored by reference, not copied.
 */
package mf.xs.xsgm.model.bean;

import java.util.List;

/**
 * 详情和它的评论、精彩评论
 */
public class DetailBean<T> {
    public final T detail;
    public final List<CommentBean> comments;
    public final List<CommentBean> highlights;

    public DetailBean(T detail, List<CommentBean> comments, List<CommentBean> highlights) {
        this.detail = detail;
        this.comments = comments;
        this.highlights = highlights;
    }
}
