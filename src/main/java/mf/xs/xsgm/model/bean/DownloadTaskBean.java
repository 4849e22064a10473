/*
 * Pairs a book id with an int status; no status values are defined in this class.
 */
package mf.xs.xsgm.model.bean;

/**
 * 下载任务：一本书的全部章节
 */
public class DownloadTaskBean {

    private String bookId;
    private int status;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
