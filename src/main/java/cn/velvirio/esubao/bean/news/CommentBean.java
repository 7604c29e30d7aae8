/*
 * One of the user's comments: when it was made, its text, and the news item it belongs to.
 */
package cn.velvirio.esubao.bean.news;

/**
 * 我的评论
 */
public class CommentBean {

    /** 评论时间 "yyyy-MM-dd HH:mm:ss" */
    private String gmtCreate;
    private String content;
    /** 评论的新闻 */
    private NewsBean news;

    public String getGmtCreate() {
        return gmtCreate;
    }

    public String getContent() {
        return content;
    }

    public NewsBean getNews() {
        return news;
    }
}
