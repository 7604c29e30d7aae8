package cn.velvirio.esubao.bean.circle;

import java.util.List;

/**
 * 圈子分页列表
 */
public class CircleList {

    private int total;
    private boolean hasNextPage;
    private List<CircleBean> list;

    public int getTotal() {
        return total;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public List<CircleBean> getList() {
        return list;
    }
}
