/*
 * Lists live videos in a pull-to-refresh list, with a search box that filters the list by video
 * name. Every load, whether from the initial data call, refresh, load-more, search, clearing the
 * search or an event, goes through getVideoList. getVideoList fetches the full result for the
 * current keyword and replaces the shared list that the adapter and its empty-state wrapper
 * display. No request is sent without a session token. Tapping a row opens the web video page with
 * that row's stream URL.
 */
package cn.velvirio.esubao.viewBiz.mian;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.livevideo.LiveVideoBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseFragment;
import cn.velvirio.esubao.viewBiz.mian.adaper.LiveVideoAdapter;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeVideoFragment extends BaseFragment {
    private static final String TAG = HomeVideoFragment.class.getSimpleName();

    /**
     * Owned by this fragment and shared by reference with the adapter; the callbacks change it in
     * place and then notify the wrapper.
     */
    private List<LiveVideoBean> mLiveVideoBeans = new ArrayList<>();
    private LiveVideoAdapter liveVideoAdapter;
    private RecyclerView rvVideo;
    private EmptyWrapper emptyWrapper;
    private SmartRefreshLayout refreshLayout;
    private SearchView searchView;
    private Button btnCancelSearch;

    /**
     * Reset to 1 on each reload; the request below does not send it.
     */
    private int pageNum = 1;

    public static HomeVideoFragment newInstance() {
        HomeVideoFragment fragment = new HomeVideoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initView() {
        if (getView() == null) {
            return;
        }
        rvVideo = getView().findViewById(R.id.recycler_view);
        refreshLayout = getView().findViewById(R.id.smart_refresh_layout);
        btnCancelSearch = getView().findViewById(R.id.btn_cancel_search);
        searchView = getView().findViewById(R.id.search_view_video);
        // Removes the default backgrounds of the query and submit areas inside the SearchView.
        searchView.findViewById(R.id.search_plate).setBackground(null);
        searchView.findViewById(R.id.submit_area).setBackground(null);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getVideoList(query);
                // Returning false lets SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the query text, by typing or by setQuery(""), reloads the unfiltered
                // list and hides the cancel button.
                if (TextUtils.isEmpty(newText)) {
                    initData();
                    btnCancelSearch.setVisibility(View.GONE);
                } else {
                    btnCancelSearch.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        btnCancelSearch.setOnClickListener(v -> {
            btnCancelSearch.setVisibility(View.GONE);
            searchView.clearFocus();
            searchView.setQuery("", false);
            initData();
        });

        liveVideoAdapter = new LiveVideoAdapter(mContext, mLiveVideoBeans);
        // The wrapper shows a blank layout when the list is empty; getVideoList swaps which blank
        // layout it uses, depending on whether a search is active.
        emptyWrapper = new EmptyWrapper<LiveVideoBean>(liveVideoAdapter);
        emptyWrapper.setEmptyView(R.layout.default_blank_list);
        rvVideo.setLayoutManager(new LinearLayoutManager(mContext));
        rvVideo.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration
                .VERTICAL));
        rvVideo.setAdapter(emptyWrapper);
        rvVideo.setNestedScrollingEnabled(true);

        liveVideoAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                Intent intent = new Intent(mContext, H5Activity.class);
                intent.putExtra(WebUtils.EXTRA_URL, Const.Url.BASE + "/video");
                // The position indexes the adapter's own data, so it matches the tapped row only
                // while the wrapper shows real items rather than its empty view.
                intent.putExtra(WebUtils.VIDEO_URL, liveVideoAdapter.getDatas().get(position).getUrl());
                mContext.startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });


        refreshLayout.setEnableRefresh(true);
        // Load-more is enabled, but each load-more below reloads the whole list instead of adding
        // a page.
        refreshLayout.finishLoadMoreWithNoMoreData();
        refreshLayout.setEnableLoadMore(true);
        // A trigger rate of 0.1 starts a refresh after a pull of only a tenth of the header
        // height.
        refreshLayout.setHeaderTriggerRate(0.1f);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            // Refresh keeps any active search: with a query it repeats the filtered request,
            // otherwise it reloads everything.
            if (TextUtils.isEmpty(searchView.getQuery())) {
                initData();
            } else {
                getVideoList(searchView.getQuery().toString().trim());
            }
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            if (TextUtils.isEmpty(searchView.getQuery())) {
                initData();
            } else {
                getVideoList(searchView.getQuery().toString().trim());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on initView having assigned searchView; clearing focus keeps the search field
        // from taking input focus when the page comes back.
        searchView.clearFocus();
    }

    @Override
    protected void initData() {
        // The null check skips loading until initView has bound the refresh layout, which
        // getVideoList needs.
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            pageNum = 1;
            getVideoList(null);
        }
    }

    /**
     * Does the same as initData, so that code outside this fragment can trigger a full reload.
     */
    public void refreshData() {
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            pageNum = 1;
            getVideoList(null);
        }
    }

    private void getVideoList(String keyWord) {
        searchView.clearFocus();
        // Without a token, the spinners are stopped and no request is made, so the list keeps its
        // previous contents with the search-style empty layout set here.
        emptyWrapper.setEmptyView(R.layout.default_blank_list_video_search);
        if (TextUtils.isEmpty(DataModel.getToken())) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        if (!TextUtils.isEmpty(keyWord)) {
            map.put("videoName", keyWord);
            emptyWrapper.setEmptyView(R.layout.default_blank_list_video_search);
        } else {
            emptyWrapper.setEmptyView(R.layout.default_blank_list);
        }
        // Setting the adapter again makes the RecyclerView discard its existing views, so the
        // empty layout chosen above is inflated.
        rvVideo.setAdapter(emptyWrapper);

        RetrofitWrapper.getInstance(mContext).create(ApiServer.class)
                .getLiveVideoList(map)
                .enqueue(new Callback<BaseBean<List<LiveVideoBean>>>() {
                    @Override
                    public void onResponse(Call<BaseBean<List<LiveVideoBean>>> call, Response<BaseBean<List<LiveVideoBean>>> response) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // Only a body with code 0 changes the list: it is replaced entirely and
                        // load-more is marked finished. Any other code, or a failure, only stops
                        // the spinners.
                        if (response.body() != null && response.body().getCode() == 0) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                            mLiveVideoBeans.clear();
                            emptyWrapper.notifyDataSetChanged();
                            mLiveVideoBeans.addAll(response.body().getData());
                            emptyWrapper.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<List<LiveVideoBean>>> call, Throwable t) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }
                });
    }

    @Override
    protected void receiveEvent(Object event) {
        Event e=(Event)event;
        // Events of other types are ignored; every event is cast to Event, so any other object
        // type would throw here.
        if (e.type.equals(Event.Type.REFRESH_LIST_LIVE_VIDEO)) {
            Log.e(TAG, "requestMyCircles: 更新列表");
            initData();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_home_video;
    }

    @Override
    protected String registerEvent() {
        return "live_video";
    }

}
