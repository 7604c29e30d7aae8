/*
 * The favorite and comment counts of one news item.
 */
package cn.velvirio.esubao.bean.news;

/**
 * 收藏数和评论数
 */
public class CommentAndFavorNum {

    private int favorNum;
    private int replyNum;

    public int getFavorNum() {
        return favorNum;
    }

    public int getReplyNum() {
        return replyNum;
    }
}
