/*
 * One comment's author nickname and text. RemoteRepository fills both with optString, so missing
 * keys become "".
 */
package mf.xs.xsgm.model.bean;

/**
 * 一条评论
 */
public class CommentBean {

    private String nickname;
    private String content;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
