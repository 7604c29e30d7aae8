package cn.velvirio.esubao.bean.news;

import java.util.List;

/**
 * 新闻分页列表
 */
public class HomeNewsList {

    private int total;
    private boolean hasNextPage;
    private List<NewsBean> list;

    public int getTotal() {
        return total;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public List<NewsBean> getList() {
        return list;
    }
}
