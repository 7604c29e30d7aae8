/*
 * Shows the science tab: a horizontal strip of subcategories, a hot-articles block cycled in
 * batches of three, and a list of two-item groups per category with a video group mixed in.
 * initData, pull-to-refresh and refreshDataAndShowTop all run fetchTypeList and fetchTopNews side
 * by side. Once the categories arrive, one article request per category and one video request run,
 * each storing its result in newsHashMap under its classify key. checkDataAndShow rebuilds the
 * list only when the map holds an entry for every category plus the video. newsType must be set,
 * which onCreate ensures from the arguments, before any fetch runs.
 */
package cn.velvirio.esubao.viewBiz.news.science;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.bean.news_science.NewsScience;
import cn.velvirio.esubao.bean.news_science.NewsScienceWrap;
import cn.velvirio.esubao.bean.news_science.NewsVideo;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.viewBase.newsListFragmetn.HomeNewsListFragment;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 科普界面
 */
public class ScienceFragment extends HomeNewsListFragment {
    public static final String TAG = ScienceFragment.class.getSimpleName();

    private NewsType newsType;  // 当前分类信息

    private SmartRefreshLayout refreshLayout;   // 下拉刷新控件

    private RecyclerView rvScienceType;     // 科普分类列表

    private RecyclerView rvTopNews;         // 最新热点列表
    private RecyclerView rvScienceTopic;    // 所有热门科普内容

    private TextView tvRefreshNews;

    /**
     * This same list instance backs scienceTypeAdapter, so it is cleared and refilled in place and
     * then notified, never replaced.
     */
    List<NewsType> types; // 分类列表

    /**
     * This list backs scienceTopNewsAdapter; it holds the currently shown slice of cacheTopNews,
     * at most three items.
     */
    List<NewsScience> topNews;  // 热点列表  3个
    /**
     * Null until the first fetchTopNews response, which refreshTopNews checks before cycling.
     */
    List<NewsScience> cacheTopNews;  // 热点列表 所有的 每次展示其中3条，分批循环

    private ScienceTypeAdapter scienceTypeAdapter;
    private ScienceTopNewsAdapter scienceTopNewsAdapter;
    private MultiItemTypeAdapter<NewsScienceWrap> multiNewsAdapter;

    /**
     * receiveEvent compares newsType's id with this value.
     */
    private static final int CITY_NEWS = 0;

    /**
     * Backing list of multiNewsAdapter, rebuilt only in checkDataAndShow, in category order with
     * the video group inserted.
     */
    private List<NewsScienceWrap> multiDatas = new ArrayList<>();

    /**
     * One entry per category classify key plus one under emergency_science_video; its size is what
     * checkDataAndShow counts to decide that a load is complete.
     */
    private HashMap<String, NewsScienceWrap> newsHashMap = new HashMap<>();

    /**
     * Advanced modulo the batch count by refreshTopNews; batch n shows cacheTopNews items 3n to
     * 3n+2.
     */
    int topNewsBatch = 0; // 最新热点当前展示的批次

    /**
     * The type is kept in a field and in the arguments bundle, so a fragment the system recreates
     * reads it back in onCreate. initData and receiveEvent both dereference it.
     */
    public static ScienceFragment newInstance(NewsType newsType) {
        ScienceFragment fragment = new ScienceFragment();
        Bundle args = new Bundle();
        args.putSerializable("newsType", newsType);
        fragment.setArguments(args);
        fragment.setNewsType(newsType);
        return fragment;
    }

    private void setNewsType(NewsType newsType) {
        this.newsType = newsType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null for fragments built by newInstance; this read covers the
        // recreated case, where setNewsType never ran.
        newsType = (NewsType) getArguments().getSerializable("newsType");
    }

    @Override
    public void initView() {
        // All lookups go through the fragment's root view, so this only runs once the view exists;
        // otherwise the adapters and views stay null.
        if (getView() != null) {
            types = new ArrayList<>();
            // 下拉刷新
            refreshLayout = getView().findViewById(R.id.smart_refresh_layout);
            // The page has no paging, so only pull-down refresh is enabled.
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setHeaderTriggerRate(0.3f);
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    // The refresh indicator is closed only along the category path, by
                    // checkDataAndShow or a failure or empty-body branch; fetchTopNews never calls
                    // finishRefresh.
                    fetchTypeList();
                    fetchTopNews();
                }
            });

            // 科普分类列表展示
            scienceTypeAdapter = new ScienceTypeAdapter(mContext, types);
            rvScienceType = getView().findViewById(R.id.rv_science_type);
            rvScienceType.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
            rvScienceType.setAdapter(scienceTypeAdapter);
            rvScienceType.setNestedScrollingEnabled(true);
            scienceTypeAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    Intent intent = new Intent(mContext, ScienceListActivity.class);
                    // The position indexes the adapter's data, which is the types list, so the
                    // tapped category is passed to ScienceListActivity.
                    intent.putExtra("currentNewsType", scienceTypeAdapter.getDatas().get(position));
                    mContext.startActivity(intent);
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    return false;
                }
            });

            // 最新热点列表展示
            topNews = new ArrayList<>();
            rvTopNews = getView().findViewById(R.id.rv_science_top);
            scienceTopNewsAdapter = new ScienceTopNewsAdapter(mContext, topNews);
            rvTopNews.setLayoutManager(new LinearLayoutManager(mContext));
            rvTopNews.setAdapter(scienceTopNewsAdapter);
            tvRefreshNews = getView().findViewById(R.id.tv_refresh_top_news);
            tvRefreshNews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTopNews(view);
                }
            });
            scienceTopNewsAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    gotoNewsDetail(mContext, scienceTopNewsAdapter.getDatas().get(position));
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    return false;
                }
            });


            // 展示所有分类下的 科普内容
            rvScienceTopic = getView().findViewById(R.id.rv_science_topic_list);
            // Both delegates are registered on one adapter, which picks a delegate per
            // NewsScienceWrap item in multiDatas.
            multiNewsAdapter = new MultiItemTypeAdapter<NewsScienceWrap>(mContext, multiDatas);

            ScienceHorizontalDelegate horizontalDelegate = new ScienceHorizontalDelegate();
            ScienceVerticalDelegate verticalDelegate = new ScienceVerticalDelegate();
            multiNewsAdapter.addItemViewDelegate(horizontalDelegate);
            multiNewsAdapter.addItemViewDelegate(verticalDelegate);

            rvScienceTopic.setLayoutManager(new LinearLayoutManager(mContext));
            rvScienceTopic.setAdapter(multiNewsAdapter);

            TextView tvTitleHot = getView().findViewById(R.id.tv_title_science_hot);
            tvTitleHot.setText(BoldSpanUtil.getSpanString(mContext, "热门科普", 0.6F));
        }
    }

    /**
     * Cycles the hot-article block through batches of three. (size + 2) / 3 rounds up, capped at 3
     * batches. With 9 cached items the batches go 0,1,2,0 and show items 0-2, 3-5, 6-8. With 5
     * items there are 2 batches and the second shows only items 3 and 4. With 1 item the batch
     * stays 0. A null or empty cache leaves the block unchanged.
     */
    public void refreshTopNews(View view) {
        if (cacheTopNews != null && cacheTopNews.size() != 0) {
            topNews.clear();
            // 最多3批，每批3条
            int batchCount = Math.min(3, (cacheTopNews.size() + 2) / 3);
            topNewsBatch = (topNewsBatch + 1) % batchCount;
            int start = topNewsBatch * 3;
            topNews.addAll(cacheTopNews.subList(start, Math.min(start + 3, cacheTopNews.size())));
            scienceTopNewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the article in H5Activity using a URL built from Const.Url.BASE, the article id and
     * fixed query flags.
     */
    private void gotoNewsDetail(Context context, NewsScience newsItem) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL,
                Const.Url.BASE + "/science-article/" + newsItem.getId() + "?isImplantIndex=true&isH5Shell=true");
        context.startActivity(intent);
    }

    @Override
    public void initData() {
        // The two requests run in parallel and neither waits for the other; each updates its own
        // section.
        fetchTypeList();
        fetchTopNews();
    }

    private void fetchTypeList() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("isActive", "0");
        // Asks for the subcategories whose parent is this tab's type, which is why newsType must
        // already be set.
        paramsMap.put("parentId", "" + newsType.getId());
        RetrofitWrapper.getInstance(getActivity())
                .create(ApiServer.class)
                .listNewsClassify(paramsMap)
                .enqueue(new Callback<BaseList<NewsType>>() {
                    @Override
                    public void onResponse(Call<BaseList<NewsType>> call, Response<BaseList<NewsType>> response) {
                        // Skips the update once the fragment has no activity. Without a usable
                        // body the indicator is closed here, because no follow-up requests will
                        // reach checkDataAndShow.
                        if (response.body() != null && response.body().getData() != null && getActivity() != null) {
                            types.clear();
                            types.addAll(response.body().getData().getList());
                            scienceTypeAdapter.notifyDataSetChanged();
                            // The entries of the last load go too, so checkDataAndShow waits for
                            // this load's categories and video.
                            newsHashMap.clear();

                            // 按类目获取内容列表
                            for (NewsType item : types){
                                fetchTopicByType(item);
                            }

                            // 获取视频内容
                            NewsType videoType = new NewsType(0, "科普视频", "emergency_science_video");
                            fetchVideoList(videoType);
                        } else {
                            refreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<NewsType>> call, Throwable t) {
                        refreshLayout.finishRefresh();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    // 获取最新的视频列表
    private void fetchVideoList(final NewsType currentType) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("pageNum", "1");
        // Two items per page, matching the check in checkDataAndShow, which only keeps groups of
        // exactly two.
        paramsMap.put("pageSize", "2");
        paramsMap.put("classifyKey", currentType.getClassifyKey());
        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .pageScienceVideo(paramsMap)
                .enqueue(new Callback<BaseList<NewsVideo>>() {
                    @Override
                    public void onResponse(Call<BaseList<NewsVideo>> call, Response<BaseList<NewsVideo>> response) {
                        if (response.body() != null && response.body().getData() != null && mContext != null) {
                            // Stored even with fewer than two videos, so the entry still counts
                            // toward completion and is only filtered out later.
                            newsHashMap.put(currentType.getClassifyKey(), new NewsScienceWrap(currentType, response.body().getData().getList()));
                            checkDataAndShow();
                        } else {
                            // A failed or empty response adds no entry, so this load never reaches
                            // the completion count; closing the indicator here keeps it from
                            // spinning.
                            refreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<NewsVideo>> call, Throwable t) {
                        refreshLayout.finishRefresh();
                        if (mContext != null) {
                            Toast.makeText(mContext, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // 拉取分类下的两条科普文章
    private void fetchTopicByType(final NewsType currentType) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("pageNum", "1");
        paramsMap.put("pageSize", "2");
        paramsMap.put("classifyKey", currentType.getClassifyKey());
        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .pageScienceArticle(paramsMap)
                .enqueue(new Callback<BaseList<NewsScience>>() {
                    @Override
                    public void onResponse(Call<BaseList<NewsScience>> call, Response<BaseList<NewsScience>> response) {
                        if (response.body() != null && response.body().getData() != null && mContext != null) {
                            // Keyed by classify key, so newsHashMap gains one entry per category
                            // that answers with a body.
                            newsHashMap.put(currentType.getClassifyKey(), new NewsScienceWrap(currentType, response.body().getData().getList()));
                            checkDataAndShow();
                        } else {
                            // A missing body leaves no entry for this category, so the list is not
                            // rebuilt for this load; only the indicator is closed.
                            refreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<NewsScience>> call, Throwable t) {
                        refreshLayout.finishRefresh();
                        if (mContext != null) {
                            Toast.makeText(mContext, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void checkDataAndShow() {
        // Waits for every category plus the video. With 4 categories it waits for 5 entries; with
        // no categories the video entry alone completes the load.
        if (newsHashMap == null || types == null || newsHashMap.size() != types.size() + 1) {
            // 分类和视频
            return;
        }
        multiDatas.clear();
        // Iterates types rather than the map, so groups appear in category order regardless of
        // response order; a category that returned fewer or more than two articles is left out.
        for (NewsType type : types) {
            NewsScienceWrap items = newsHashMap.get(type.getClassifyKey());
            if (items != null && items.getListData().size() == 2){
                multiDatas.add(items);
            }
        }
        NewsScienceWrap videoWrap = newsHashMap.get("emergency_science_video");
        if (videoWrap != null && videoWrap.getListData().size() == 2) {
            // Places the video group third, or at the end if fewer than two categories qualified.
            // With 4 groups it goes at index 2; with 1 group it goes at index 1.
            multiDatas.add(Math.min(2, multiDatas.size()), videoWrap);
        }

        multiNewsAdapter.notifyDataSetChanged();
        refreshLayout.finishRefresh();
    }

    private void fetchTopNews() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("pageNum", "1");
        // Nine items, which is exactly three full batches for refreshTopNews; no classifyKey is
        // sent, so articles are not filtered by category.
        paramsMap.put("pageSize", "" + 9);
        RetrofitWrapper.getInstance(getActivity())
                .create(ApiServer.class)
                .pageScienceArticle(paramsMap)
                .enqueue(new Callback<BaseList<NewsScience>>() {
                    @Override
                    public void onResponse(Call<BaseList<NewsScience>> call, Response<BaseList<NewsScience>> response) {
                        if (response.body() != null && response.body().getData() != null && getActivity() != null) {

                            // Replaces the whole cache; the items are then numbered 1 to n, so the
                            // rank shown stays tied to the position in the full list across
                            // batches.
                            cacheTopNews = response.body().getData().getList();
                            for (int i = 0; i < cacheTopNews.size(); i++) {
                                NewsScience topItem = cacheTopNews.get(i);
                                topItem.setShowNum(i + 1);
                            }
                            topNews.clear();
                            // Shows the first batch, up to three items, or fewer when the server
                            // returns fewer.
                            topNews.addAll(cacheTopNews.subList(0, Math.min(3, cacheTopNews.size())));
                            scienceTopNewsAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<NewsScience>> call, Throwable t) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @Override
    public String registerEvent() {
        return "news";
    }

    @Override
    public void receiveEvent(Object object) {
        if (newsType.getId() == CITY_NEWS) {
            // Objects delivered here must be Event instances, or the cast throws
            // ClassCastException; only the tab whose id equals CITY_NEWS reaches this cast.
            Event event = (Event) object;
            if (event.type.equals(Event.Type.CHANGE_CITY) && event.object != null) {
                newsType.getId();
            }
        }
    }

    @Override
    public void refreshDataAndShowTop() {
        // Reloads both sections exactly as pull-to-refresh does, but without the pull gesture.
        initData();
    }

    @Override
    public int getLayoutResource() {
        // This layout must contain every view id that initView looks up.
        return R.layout.fragment_news_science;
    }


}
