/*
 * Shows the signed-in user's favorited news as a paged list with pull-to-refresh and load-more,
 * and opens a tapped item in the in-app web page. initView builds a multi-type adapter over
 * favorNewsList, wrapped in an EmptyWrapper. initData, which pull-to-refresh also calls, resets
 * pageNum to 1 and fetches; load-more fetches pageNum as it stands. The Retrofit callback shares
 * pageNum and favorNewsList with those listeners, and it uses refreshLayout and emptyWrapper, so
 * initView must have set both before any response arrives.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.NewsBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.news.adapter.NewsMultiImageDelegate;
import cn.velvirio.esubao.viewBiz.news.adapter.NewsSingleAndNoneImageDelegate;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserFavorActivity extends BaseActivity {
    private static final String TAG = UserFavorActivity.class.getSimpleName();

    /**
     * Next 1-based page to request. It is reset to 1 only by initData and advanced only after a
     * non-empty response, so a failed or empty fetch asks for the same page again.
     */
    private int pageNum;
    private RecyclerView rvNews;
    private EmptyWrapper emptyWrapper;
    private SmartRefreshLayout refreshLayout;

    /**
     * The adapter is built over this same list object, so it is changed in place (clear/addAll)
     * and must never be reassigned.
     */
    private List<NewsBean> favorNewsList = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_user_favor;
    }

    @Override
    protected void initData() {
        pageNum = 1;
        getFavorNewsList();
    }

    @Override
    protected void initView() {
        setTitle(R.string.user_favor_title);
        rvNews = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.smart_refresh_layout);

        // Each row is drawn by whichever registered delegate accepts the item, and both delegates
        // have top-news display turned off for this screen.
        MultiItemTypeAdapter<NewsBean> favorAdapter;
        favorAdapter = new MultiItemTypeAdapter<>(mContext, favorNewsList);
        NewsSingleAndNoneImageDelegate singleAndNoneImageDelegate = new NewsSingleAndNoneImageDelegate();
        NewsMultiImageDelegate multiImageDelegate = new NewsMultiImageDelegate();
        singleAndNoneImageDelegate.showTopNews(false);
        multiImageDelegate.showTopNews(false);
        favorAdapter.addItemViewDelegate(singleAndNoneImageDelegate);
        favorAdapter.addItemViewDelegate(multiImageDelegate);

        // Because the wrapper, not favorAdapter, is the RecyclerView's adapter, every change
        // notification goes through emptyWrapper; it shows default_blank_list while the list is
        // empty.
        emptyWrapper = new EmptyWrapper(favorAdapter);
        emptyWrapper.setEmptyView(R.layout.default_blank_list);

        rvNews.setLayoutManager(new LinearLayoutManager(mContext));
        rvNews.setAdapter(emptyWrapper);
        favorAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position indexes favorAdapter's data, which is favorNewsList itself.
                gotoNewsDetail(favorAdapter.getDatas().get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        refreshLayout.setEnableLoadMore(true);
        // A refresh fires after the header is pulled only a tenth of its height.
        refreshLayout.setHeaderTriggerRate(0.1f);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Going through initData sets pageNum back to 1, so the response clears the list
                // and replaces it rather than appending duplicates.
                initData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // No reset here, so this asks for the page after the last one that loaded.
                getFavorNewsList();
            }
        });
    }

    private void gotoNewsDetail(NewsBean newsBean) {
        if (newsBean == null) {
            return;
        }
        // For example, classify "tech" and id 42 give BASE + "/detail/tech/42?isH5Shell=true". The
        // URL already has a query, so the token is joined with "&".
        String url = Const.Url.BASE + "/detail/"
                + newsBean.getNewsClassify() + "/" + newsBean.getId()
                + "?isH5Shell=true";
        // logged before the token is appended so it never reaches the log
        Log.e(TAG, "gotoHomeNewsDetail: url = " + url);
        if (DataModel.isLogged()) {
            url = url + "&token=" + DataModel.getToken();
        }
        Intent i = new Intent(mContext, H5Activity.class);
        i.putExtra("activityFlag", "newsDetail");
        i.putExtra("circleId", "" + newsBean.getId());
        i.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(i);
    }

    private void getFavorNewsList() {
        Map<String, String> params = new HashMap<>();
        // Pages are fixed at 10 items; after the first page has loaded, this sends pageNum "2".
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "10");
        params.put("token", DataModel.getToken());

        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .pageFavorNews(params)
                .enqueue(new Callback<BaseList<NewsBean>>() {
                    @Override
                    public void onResponse(Call<BaseList<NewsBean>> call, Response<BaseList<NewsBean>> response) {
                        // Refresh and load-more share one callback, so both indicators are stopped
                        // whichever one started the request.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // On a null body, null data or zero size, nothing else changes: the list
                        // is kept and pageNum is not advanced.
                        if (response.body() != null
                                && response.body().getData() != null
                                && response.body().getData().getSize() != 0) {
                            if (!response.body().getData().isHasNextPage()) {
                                // Marks the end of the list so the footer stops offering more
                                // loads. Refresh runs through this same path with page 1.
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                            // Page 1 means a first load or a refresh, so earlier items are dropped
                            // before the new ones are added.
                            if (pageNum == 1) {
                                favorNewsList.clear();
                                emptyWrapper.notifyDataSetChanged();
                            }
                            favorNewsList.addAll(response.body().getData().getList());
                            emptyWrapper.notifyDataSetChanged();
                            // For example, after page 1 loads, pageNum becomes 2 for the next
                            // load-more.
                            pageNum++;
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<NewsBean>> call, Throwable t) {
                        // A failure only stops the indicators; the list and pageNum stay as they
                        // were.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }
                });
    }
}
