/*
 * Plain holder for a pinned book's id, its last read time and an int position, with no logic of
 * its own.
 */
package mf.xs.xsgm.model.bean;

/**
 * 置顶的书
 */
public class BookShelfTopBookInfoBean {

    private String id;
    /**
     * Kept as a string and not parsed into a date here.
     */
    private String lastReadTime;
    private int position;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(String lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
