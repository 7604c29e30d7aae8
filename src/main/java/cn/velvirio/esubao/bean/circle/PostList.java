package cn.velvirio.esubao.bean.circle;

import java.util.List;

/**
 * 帖子分页列表
 */
public class PostList {

    private int total;
    private boolean hasNextPage;
    private List<PostBean> list;

    public int getTotal() {
        return total;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public List<PostBean> getList() {
        return list;
    }
}
