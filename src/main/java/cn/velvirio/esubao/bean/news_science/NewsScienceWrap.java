/*
 * Pairs a category with the items shown under it. The list is List<?> so one type serves both
 * article and video sections, and readers must cast each element.
 */
package cn.velvirio.esubao.bean.news_science;

import cn.velvirio.esubao.bean.news.NewsType;

import java.util.List;

/**
 * 科普页的一个分区：分类和它的内容（NewsScience 或 NewsVideo）
 */
public class NewsScienceWrap {

    private final NewsType newsType;
    private final List<?> listData;

    public NewsScienceWrap(NewsType newsType, List<?> listData) {
        this.newsType = newsType;
        this.listData = listData;
    }

    public NewsType getNewsType() {
        return newsType;
    }

    public List<?> getListData() {
        return listData;
    }
}
