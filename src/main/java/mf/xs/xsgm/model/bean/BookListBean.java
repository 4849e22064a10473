/*
 * Minimal book entry filled from the "books" array of RemoteRepository's recommendation, search
 * and author lists. Missing fields arrive as "".
 */
package mf.xs.xsgm.model.bean;

/**
 * 书单里的一本书（推荐、搜索、作者作品）
 */
public class BookListBean {

    private String _id;
    private String title;
    private String author;
    private String cover;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
