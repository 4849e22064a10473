/*
 * Holds one chapter both as parsed from the chapter-list request and as stored in the chapter
 * table. In that table it is keyed by bookId together with position.
 */
package mf.xs.xsgm.model.bean;

/**
 * 书的一章：目录里的位置、标题、链接和正文
 */
public class BookChapterBean {

    private String bookId;
    /**
     * Zero-based index in the server's list order, set from the array index in
     * RemoteRepository.getBookChapters.
     */
    private int position;
    private String title;
    private String link;
    /**
     * null until the text is saved. BookDbManager keeps a stored body when the same chapter is
     * saved again with a null body.
     */
    private String body;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
