package mf.xs.xsgm.model.bean;

/**
 * 书籍详情页的热评
 */
public class DetialCommentBean extends CommentBean {
}
