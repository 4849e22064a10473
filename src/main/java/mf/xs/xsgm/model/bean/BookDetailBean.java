/*
 * Holds the detail fields parsed by RemoteRepository.getBookDetail and can turn itself into a
 * shelf entry. Every string field there comes from optString, so missing values are "" rather than
 * null. Numeric fields from optInt default to 0.
 */
package mf.xs.xsgm.model.bean;

import java.util.List;

/**
 * 书籍详情
 */
public class BookDetailBean {
    private String _id;
    private String title;
    private String author;
    private String cover;
    private String longIntro;
    private String majorCate;
    private int wordCount;
    /**
     * The score is kept as text; getBookDetail defaults it to "0" when the key is absent.
     */
    private String socre;
    private int scoreCount;
    private String retentionRatio;
    private int latelyFollower;
    private String updated;
    private String lastChapter;
    /**
     * getBookDetail always supplies a list, which is empty when the server sends no tags.
     */
    private List<String> tags;
    /**
     * Parsed with optBoolean, so it is false when the key is absent.
     */
    private boolean isForbidForFreeApp;

    /** 由详情生成书架上的书 */
    public CollBookBean getCollBookBean() {
        // Only id, title, author, cover, updated and lastChapter are copied; lastRead stays null
        // and isLocal and isTop stay false. Saving the result with BookDbManager.saveCollBook
        // therefore replaces any stored reading time and top flag for that id.
        CollBookBean book = new CollBookBean();
        book.set_id(_id);
        book.setTitle(title);
        book.setAuthor(author);
        book.setCover(cover);
        book.setUpdated(updated);
        book.setLastChapter(lastChapter);
        return book;
    }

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

    public String getLongIntro() {
        return longIntro;
    }

    public void setLongIntro(String longIntro) {
        this.longIntro = longIntro;
    }

    public String getMajorCate() {
        return majorCate;
    }

    public void setMajorCate(String majorCate) {
        this.majorCate = majorCate;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public String getSocre() {
        return socre;
    }

    public void setSocre(String socre) {
        this.socre = socre;
    }

    public int getScoreCount() {
        return scoreCount;
    }

    public void setScoreCount(int scoreCount) {
        this.scoreCount = scoreCount;
    }

    public String getRetentionRatio() {
        return retentionRatio;
    }

    public void setRetentionRatio(String retentionRatio) {
        this.retentionRatio = retentionRatio;
    }

    public int getLatelyFollower() {
        return latelyFollower;
    }

    public void setLatelyFollower(int latelyFollower) {
        this.latelyFollower = latelyFollower;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isForbidForFreeApp() {
        return isForbidForFreeApp;
    }

    public void setForbidForFreeApp(boolean isForbidForFreeApp) {
        this.isForbidForFreeApp = isForbidForFreeApp;
    }
}
