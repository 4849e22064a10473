/*
 * Shelf book record that mirrors one row of the coll_book table, where isLocal and isTop are
 * stored as 1 or 0. It is Serializable so it can travel in an Intent. The fixed serialVersionUID
 * keeps serialized copies readable across builds as long as the fields stay compatible.
 */
package mf.xs.xsgm.model.bean;

import java.io.Serializable;

/**
 * 书架上的书，也作为 Intent 的附加数据传递
 */
public class CollBookBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _id;
    private String title;
    private String author;
    private String cover;
    private String updated;
    /**
     * BookDbManager sorts the shelf by this text in descending order, so its format decides the
     * order; null values sort last.
     */
    private String lastRead;
    private String lastChapter;
    private boolean isLocal;
    private boolean isTop;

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

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getLastRead() {
        return lastRead;
    }

    public void setLastRead(String lastRead) {
        this.lastRead = lastRead;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean getIsTop() {
        return isTop;
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }
}
