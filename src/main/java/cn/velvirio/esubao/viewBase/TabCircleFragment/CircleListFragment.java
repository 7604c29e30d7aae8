/*
 * Shows one tab's pages of circles in a pull-to-refresh RecyclerView. newInstance stores the
 * TabBean in the arguments; initView reads it back, builds a CircleAdapter over the shared
 * circleList, wraps it in an EmptyWrapper so an empty list shows a blank layout, and hooks refresh
 * and load-more to getCircleList. getCircleList sends the tab's type, pageNum and a page size of
 * 10 to pageMyCircle; the reply is appended to circleList, or replaces it on page 1, and pageNum
 * moves on. Clicking an item opens CircleActivity for that circle's id. The fragment also
 * subscribes to the "circle" event code.
 */
package cn.velvirio.esubao.viewBase.TabCircleFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.circle.CircleList;
import cn.velvirio.esubao.bean.circle.PostBean;
import cn.velvirio.esubao.bean.circle.TabBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseFragment;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;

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

public class CircleListFragment extends BaseFragment {
    private static final String TAG = CircleListFragment.class.getSimpleName();
    private RecyclerView rvCircle;
    private CircleAdapter circleAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Backing list owned here and shared by reference with CircleAdapter; changes are announced
     * through emptyWrapper so the empty view updates too.
     */
    private List<CircleBean> circleList = new ArrayList<>();
    private EmptyWrapper emptyWrapper;
    /**
     * Next page to request, starting at 1; it only advances after a page with data arrives.
     */
    private int pageNum = 1;
    private TabBean type;

    /**
     * The tab type is held in a field and in the arguments Bundle, which a recreated fragment reads.
     */
    public static CircleListFragment newInstance(TabBean type){
        Log.e(TAG, "newInstance:type " + type);
        CircleListFragment fragment = new CircleListFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        fragment.setArguments(args);
        fragment.setType(type);
        return fragment;
    }

    @Override
    protected void initView() {
        // Called from onViewCreated, so getView() is normally set; the check skips all setup
        // otherwise.
        if (getView() == null) {
            return;
        }
        rvCircle = getView().findViewById(R.id.recycler_view);
        refreshLayout = getView().findViewById(R.id.smart_refresh_layout);
        // Read from the arguments rather than the field, since a fragment recreated by the system
        // keeps only its arguments.
        type = (TabBean) getArguments().getSerializable("type");
        //设置适配器
        circleAdapter = new CircleAdapter(mContext,circleList, type);
        // The RecyclerView gets the wrapper, not the adapter, so notifyDataSetChanged has to go to
        // emptyWrapper.
        emptyWrapper = new EmptyWrapper<>(circleAdapter);
        emptyWrapper.setEmptyView(R.layout.default_blank_list);
        rvCircle.setLayoutManager(new LinearLayoutManager(mContext));
        rvCircle.addItemDecoration(new DividerItemDecoration(mContext,DividerItemDecoration.HORIZONTAL));
        rvCircle.setAdapter(emptyWrapper);
        rvCircle.setNestedScrollingEnabled(true);

        circleAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
                //点击进入圈子查看动态
                Intent intent = new Intent(mContext, CircleActivity.class);
                intent.putExtra("circleId",circleAdapter.getDatas().get(i).getId());
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
                return false;
            }
        });

        //设置加载可用
        refreshLayout.setEnableLoadMore(true);
        //设置头部下拉刷新触发高度
        refreshLayout.setHeaderTriggerRate(0.1f);
        // Pull-down restarts at page 1 so the reply replaces the list; load-more keeps pageNum,
        // which already points at the next page.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                pageNum = 1;
                getCircleList();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                getCircleList();
            }
        });
    }

    @Override
    protected void initData() {
        pageNum = 1;
        getCircleList();
    }

    /**
     * Trace with 25 circles: the first call (pageNum 1) clears the list, adds 10 and sets pageNum
     * to 2; load-more fetches page 2 and sets it to 3; page 3 brings 5 with isHasNextPage false,
     * so load-more is closed with no more data.
     */
    private void getCircleList() {

        Map<String,String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("key", type.getType()+"");
        params.put("pageNum", pageNum +"");
        params.put("pageSize", "10");
        Call<BaseBean<CircleList>> call = RetrofitWrapper.getInstance(mContext).create(ApiServer.class).pageMyCircle(params);
        // call.request() builds the request without sending it; the log shows only the URL.
        Log.e(TAG, "CircleListFragment: call = " + call.request().url().toString());
        call.enqueue(new Callback<BaseBean<CircleList>>() {
            @Override
            public void onResponse(Call<BaseBean<CircleList>> call, Response<BaseBean<CircleList>> response) {
                // Both spinners are stopped on every reply, whichever action started the request.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // A missing body leaves the list as it was. Total 0 on page 1 empties it, so the
                // empty view shows.
                if (response.body() != null && response.body().getData() != null && response.body().getData().getTotal() != 0) {
                    Log.e(TAG, "onResponse:有数据 :"+type);
                    if (!response.body().getData().isHasNextPage()){
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    }
                    // On page 1 the old rows are dropped before the new ones are added.
                    if (pageNum == 1 ) {
                        circleList.clear();
                        emptyWrapper.notifyDataSetChanged();
                    }
                    circleList.addAll(response.body().getData().getList());
                    emptyWrapper.notifyDataSetChanged();
                    pageNum++;
                    Log.e(TAG, "onResponse:size :"+ circleAdapter.getDatas().size());
                } else {
                    Log.e(TAG, "onResponse:没有数据 :"+type);
                    // pageNum is not advanced on this path, so the next load-more asks for the
                    // same page again.
                    if (pageNum == 1 && response.body() != null && response.body().getData() != null) {
                        circleList.clear();
                        emptyWrapper.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseBean<CircleList>> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.toString());
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    private TabBean getType() {
        return type;
    }

    private void setType(TabBean type) {
        this.type = type;
    }

    private void gotoPostDetail(PostBean postBean) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_refresh_list;
    }

    /**
     * Subscribes this fragment to the code CircleAdapter posts to after a join; receiveEvent below
     * has an empty body, so such events cause no reload.
     */
    @Override
    protected String registerEvent() {
        return "circle";
    }

    @Override
    protected void receiveEvent(Object o) {
    }
}
