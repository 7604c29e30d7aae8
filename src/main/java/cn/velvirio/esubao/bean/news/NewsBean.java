/*
 * One news item as listed: title, source, related-media count, times, pictures, pin flag and
 * category.
 */
package cn.velvirio.esubao.bean.news;

/**
 * 新闻
 */
public class NewsBean {

    private long id;
    private String newsTitle;
    private String newsSource;
    /** 报道的媒体数 */
    private int relateNum;
    /** 新闻时间 "yyyy-MM-dd HH:mm:ss" */
    private String newsTime;
    private String gmtCreate;
    /** 图片路径，逗号分隔 */
    private String images;
    private String imageUrl;
    /** 图片数：0、1 或 3 */
    private int imageCount;
    /** 是否置顶：1 是，0 否 */
    private int isTop;
    private String newsClassifyName;
    /** 分类 key */
    private String newsClassify;

    public long getId() {
        return id;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public int getRelateNum() {
        return relateNum;
    }

    public String getNewsTime() {
        return newsTime;
    }

    public String getGmtCreate() {
        return gmtCreate;
    }

    /**
     * Returns the raw comma-joined string; splitting it into paths is left to callers.
     */
    public String getImages() {
        return images;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Callers choosing a layout by this count should expect 0, 1 or 3; other values are not
     * rejected here.
     */
    public int getImageCount() {
        return imageCount;
    }

    public int getIsTop() {
        return isTop;
    }

    public String getNewsClassifyName() {
        return newsClassifyName;
    }

    public String getNewsClassify() {
        return newsClassify;
    }
}
