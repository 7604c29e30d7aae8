package cn.velvirio.esubao.bean.news;

import cn.velvirio.esubao.bean.base.BaseList;

/**
 * 新闻分页列表
 */
public class HomeNewsList extends BaseList.PageData<NewsBean> {
}
