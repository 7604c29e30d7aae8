package cn.velvirio.esubao.bean.circle;

import cn.velvirio.esubao.bean.base.BaseList;

/**
 * 圈子分页列表
 */
public class CircleList extends BaseList.PageData<CircleBean> {
}
