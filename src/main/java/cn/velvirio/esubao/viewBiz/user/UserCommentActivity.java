/*
 * Shows the signed-in user's own replies in a pull-to-refresh list that loads ten per page.
 * initData resets the page counter to 1 and fetches; pulling to refresh calls initData again, and
 * loading more fetches the current page. Each successful non-empty response clears the list if it
 * was page 1, appends the items, and advances pageNum, so the counter always names the next page
 * to request. An EmptyWrapper around the adapter shows a blank layout while the list is empty.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.news.CommentBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.user.adapter.UserCommentAdapter;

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

/**
 * 我的社区
 */

public class UserCommentActivity extends BaseActivity {
    private static final String TAG = UserCommentActivity.class.getSimpleName();

    @Override
    protected void initData() {
        // Refresh goes through here, so a pull restarts paging at page 1 and the first response
        // replaces the list.
        pageNum = 1;
        getCommentList();
    }

    /**
     * Shared by reference with the adapter; the callback mutates it in place and then notifies the
     * wrapper.
     */
    private List<CommentBean> commentList = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_user_comment;
    }

    private RecyclerView rvComment;
    private SmartRefreshLayout refreshLayout;
    UserCommentAdapter commentAdapter;
    private EmptyWrapper emptyWrapper;

    @Override
    protected void initView() {
        setTitle(R.id.title);
        TextView tvTitle = findViewById(R.id.title);
        String titleStr = getResources().getString(R.string.user_comment_title);
        tvTitle.setText(BoldSpanUtil.getDefaultSpanString(mContext, titleStr));
        findViewById(R.id.btn_back).setOnClickListener(view -> mContext.onBackPressed());
        rvComment = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.smart_refresh_layout);
        commentAdapter = new UserCommentAdapter(mContext, commentList);
        // The RecyclerView holds the wrapper, not the adapter, so every change notice goes to
        // emptyWrapper to keep the blank view in step.
        emptyWrapper = new EmptyWrapper(commentAdapter);
        emptyWrapper.setEmptyView(R.layout.default_blank_list);
        commentAdapter = new UserCommentAdapter(mContext, commentList);
        rvComment.setLayoutManager(new LinearLayoutManager(mContext));
        rvComment.setAdapter(emptyWrapper);
        commentAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        refreshLayout.setEnableLoadMore(true);
        // A small trigger rate lets a short pull start a refresh.
        refreshLayout.setHeaderTriggerRate(0.1f);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                initData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                getCommentList();//加载数据
            }
        });
    }

    /**
     * The next page to request, starting at 1. Example: after the first load it is 2, and a load
     * more asks for page 2 and moves it to 3.
     */
    private int pageNum;

    private void getCommentList() {
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "10");
        params.put("token", DataModel.getToken());
        RetrofitWrapper.getInstance(mContext).create(ApiServer.class).pageMyReply(params).enqueue(new Callback<BaseList<CommentBean>>() {
            @Override
            public void onResponse(Call<BaseList<CommentBean>> call, Response<BaseList<CommentBean>> response) {
                // Both indicators are stopped first, because either gesture may have started this
                // call.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // A missing body, missing data or empty page returns without changes, so pageNum
                // does not advance and the current items stay, even on a refresh.
                if (response.body() == null || response.body().getData() == null || response.body().getData().getSize() == 0) {
                    return;
                }
                // Once the server reports no next page, load more is switched off until the next
                // refresh.
                if (!response.body().getData().isHasNextPage()) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
                if (pageNum == 1) {
                    commentList.clear();
                    emptyWrapper.notifyDataSetChanged();
                }
                commentList.addAll(response.body().getData().getList());
                emptyWrapper.notifyDataSetChanged();
                pageNum++;
            }

            // A failed call stops the indicators and leaves the list and pageNum as they were, so
            // the same page is requested again next time.
            @Override
            public void onFailure(Call<BaseList<CommentBean>> call, Throwable t) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }
}
