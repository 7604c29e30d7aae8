/*
 * Declares a video news row delegate whose isForViewType returns false for every item, so the
 * multi-type adapter never selects it; convert binds nothing and the layout id is 0.
 */
package cn.velvirio.esubao.viewBiz.news.adapter;

import cn.velvirio.esubao.bean.news.NewsBean;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

/**
 * 展示视频新闻
 */
public class NewsVideoDelegate implements ItemViewDelegate<NewsBean> {

    @Override
    public boolean isForViewType(NewsBean item, int position) {

        return false;
    }

    @Override
    public void convert(ViewHolder holder, NewsBean newsBean, int position) {

    }

    @Override
    public int getItemViewLayoutId() {
        return 0;
    }
}
