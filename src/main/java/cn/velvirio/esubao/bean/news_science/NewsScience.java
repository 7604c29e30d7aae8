/*
 * A popular-science article with title, abstract and cover path from the server. showNum, its rank
 * in the hot list, is the only field with a setter and is set locally.
 */
package cn.velvirio.esubao.bean.news_science;

/**
 * 科普文章
 */
public class NewsScience {

    private long id;
    private String yjkpTitle;
    private String yjkpAbstract;
    /** 封面路径（相对服务器根地址） */
    private String cover;
    /** 热门榜中的名次，本地设置 */
    private int showNum;

    public long getId() {
        return id;
    }

    public String getYjkpTitle() {
        return yjkpTitle;
    }

    public String getYjkpAbstract() {
        return yjkpAbstract;
    }

    public String getCover() {
        return cover;
    }

    public int getShowNum() {
        // Stays 0 until setShowNum is called.
        return showNum;
    }

    public void setShowNum(int showNum) {
        this.showNum = showNum;
    }
}
