package cn.velvirio.esubao.bean.circle;

import cn.velvirio.esubao.bean.base.BaseList;

/**
 * 帖子分页列表
 */
public class PostList extends BaseList.PageData<PostBean> {
}
