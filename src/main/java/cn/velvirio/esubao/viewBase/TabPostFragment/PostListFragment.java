/*
 * Shows a paged, pull-to-refresh list of posts: either one circle's posts for a post type or, when
 * no post type is set, the home feed. initData reads the arguments, wraps a PostAdapter in an
 * EmptyWrapper and wires the SmartRefreshLayout listeners, then loads page one. getPostList picks
 * the endpoint and asks for ten posts per page, and its callback clears the list on page one,
 * appends the new posts and advances pageNum. setHomePage must be called before initData, because
 * that is when it picks the empty view, the divider and the row mode.
 */
package cn.velvirio.esubao.viewBase.TabPostFragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.PostBean;
import cn.velvirio.esubao.bean.circle.PostList;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseFragment;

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

public class PostListFragment extends BaseFragment {

    private static final String TAG = PostListFragment.class.getSimpleName();
    /**
     * Defaults to false. The three-argument newInstance also stores it in the arguments, and
     * initData reads it back with this field as the fallback.
     */
    private boolean isCircleManager = false;
    /**
     * A null value makes getPostList use the home feed endpoint.
     */
    private PostTypeList.PostType postType;
    /**
     * Not stored in the arguments, so a recreated fragment starts with false unless setHomePage is
     * called again.
     */
    private boolean isHomePage = false;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView rvPost;
    /**
     * The adapter holds this same list, so changing it and notifying the wrapper updates the rows.
     */
    private List<PostBean> postList = new ArrayList<>();
    /**
     * Page to request next, counted from 1. A refresh resets it to 1, and a successful reply
     * advances it.
     */
    private int pageNum = 1;
    private EmptyWrapper emptyWrapper;
    private PostAdapter postAdapter;
    private int circleId;

    /**
     * These values are kept in fields and in the argument bundle, which a recreated fragment reads.
     */
    public static PostListFragment newInstance(PostTypeList.PostType postType, int circleId, boolean isCircleManager) {
        PostListFragment fragment = new PostListFragment();
        Bundle args = new Bundle();
        args.putParcelable("postType", postType);
        args.putInt("circleId", circleId);
        args.putBoolean("isCircleManager", isCircleManager);
        fragment.setArguments(args);
        fragment.circleId = circleId;
        fragment.postType = postType;
        fragment.isCircleManager = isCircleManager;
        return fragment;
    }

    /**
     * This form does not put isCircleManager in the arguments, so initData falls back to the
     * field, which is false here.
     */
    public static PostListFragment newInstance(PostTypeList.PostType postType, int circleId) {
        // The log reads postType's name, so postType must not be null in this form.
        Log.e(TAG, "newInstance:postType " + postType.getPostTypeName());

        PostListFragment fragment = new PostListFragment();
        Bundle args = new Bundle();
        args.putParcelable("postType", postType);
        args.putInt("circleId", circleId);
        fragment.setArguments(args);
        fragment.setPostType(postType);
        fragment.circleId = circleId;
        return fragment;
    }

    /**
     * With no postType in the arguments, initData reads null and the fragment loads the home feed.
     */
    public static PostListFragment newInstance() {
        PostListFragment fragment = new PostListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_refresh_list;
    }

    @Override
    protected void initView() {
        if (getView() == null) {
            return;
        }

        rvPost = getView().findViewById(R.id.recycler_view);
        refreshLayout = getView().findViewById(R.id.smart_refresh_layout);

    }

    @Override
    protected void initData() {
        // Values from the arguments replace the fields set by newInstance, and after recreation
        // the arguments are the only source.
        postType = getArguments().getParcelable("postType");
        circleId = getArguments().getInt("circleId");
        isCircleManager = getArguments().getBoolean("isCircleManager", isCircleManager);
        postAdapter = new PostAdapter(mContext, postList);
        postAdapter.setHomePage(isHomePage);
        postAdapter.setCircleManager(isCircleManager);
        // notifyDataSetChanged calls below go to this wrapper, which shows the placeholder layout
        // while postList is empty.
        emptyWrapper = new EmptyWrapper<>(postAdapter); // 有空展位图展示的适配器

        if (isHomePage) {
            emptyWrapper.setEmptyView(R.layout.default_blank_list_baobao_post);
        } else {
            emptyWrapper.setEmptyView(R.layout.empty_post_list);
        }

        rvPost.setLayoutManager(new LinearLayoutManager(mContext));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        if (isHomePage) {
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.item_decoration_1dp));
        } else {
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.item_decoration_8dp));
        }
        rvPost.addItemDecoration(itemDecoration);
        rvPost.setAdapter(emptyWrapper);
        rvPost.setNestedScrollingEnabled(true);

        postAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                gotoPostDetail(postAdapter.getDatas().get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setHeaderTriggerRate(0.1f);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh starts again at page 1, while load-more keeps pageNum, which the last
                // successful reply left at the next page.
                pageNum = 1;
                getPostList();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                getPostList();
            }
        });

        pageNum = 1;
        getPostList();
    }

    /**
     * Does nothing until initView has bound refreshLayout. Otherwise it stops any running refresh
     * or load animation and reloads from page 1.
     */
    public void refreshData() {
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            pageNum = 1;
            getPostList();
        }
    }

    private void getPostList() {
        // Without a session token no request is sent, and only the spinners are stopped.
        if (TextUtils.isEmpty(DataModel.getToken())) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "10");
        Call<BaseBean<PostList>> call;
        // circleId and the post-type code go only to the circle endpoint, and an empty type code
        // leaves the postType parameter out.
        if (postType != null) { // 帖子列表
            params.put("circleId", "" + circleId);
            if (!TextUtils.isEmpty(postType.getPostTypeCode())) {
                params.put("postType", postType.getPostTypeCode());
            }
            call = RetrofitWrapper.getInstance(mContext).create(ApiServer.class)
                    .getPostList(params);
        } else { // 首页帖子
            call = RetrofitWrapper.getInstance(mContext).create(ApiServer.class)
                    .pageHomePost(params);
        }

        Log.e(TAG, "getPostList = " + call.request().toString());
        // For example, if this call asks for page 2, a successful reply sets pageNum to 3, even if
        // a refresh has reset pageNum while the call was in flight.
        final int page = pageNum;
        call.enqueue(new Callback<BaseBean<PostList>>() {

            @Override
            public void onResponse(Call<BaseBean<PostList>> call, Response<BaseBean<PostList>> response) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();

                // A missing body, missing data or a total of 0 counts as empty. On page 1 the list
                // is cleared so the placeholder shows, and on later pages the rows stay and
                // pageNum does not move.
                if (response.body() == null || response.body().getData() == null || response.body().getData().getTotal() == 0) {
                    if (page == 1) {
                        postList.clear();
                        emptyWrapper.notifyDataSetChanged();
                    }
                    return;
                }

                // When the reply says there is no next page, the footer is marked as having no
                // more data.
                if (!response.body().getData().isHasNextPage()) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }

                // Page 1, such as a pull-to-refresh, replaces the list, and later pages append to
                // it.
                if (page == 1) {
                    postList.clear();
                    emptyWrapper.notifyDataSetChanged();
                }

                postList.addAll(response.body().getData().getList());
                emptyWrapper.notifyDataSetChanged();
                // Advanced only after a page is appended, so a failed load-more retries the same
                // page. Each reply goes by the page it asked for, not by pageNum at arrival.
                pageNum = page + 1;
            }

            @Override
            public void onFailure(Call<BaseBean<PostList>> call, Throwable t) {
                // A failed call only stops the spinners and leaves the rows and pageNum as they
                // were.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    public boolean isCircleManager() {
        return isCircleManager;
    }

    public void setCircleManager(boolean circleManager) {
        isCircleManager = circleManager;
    }

    public boolean isHomePage() {
        return isHomePage;
    }

    public void setHomePage(boolean homePage) {
        isHomePage = homePage;
    }

    private PostTypeList.PostType getPostType() {
        return postType;
    }

    private void setPostType(PostTypeList.PostType postType) {
        this.postType = postType;
    }

    private void gotoPostDetail(PostBean postBean) {
        if (postBean == null) {
            return;
        }

        // For postId 42 and circleId 7 this builds BASE +
        // "/topic-detail?token=<token>&postId=42&circleId=7&nativeHeader=true".
        StringBuilder urlBuilder = new StringBuilder(Const.Url.BASE).append("/topic-detail");
        urlBuilder.append("?token=").append(DataModel.getToken());
        urlBuilder.append("&postId=").append(postBean.getId());
        urlBuilder.append("&circleId=").append(postBean.getCircleId());
        urlBuilder.append("&nativeHeader=true");
        String url = urlBuilder.toString();
        Log.e(TAG, "gotoPostDetail: postId = " + postBean.getId());

        // H5Activity receives the URL under WebUtils.EXTRA_URL.
        Intent intent = new Intent(mContext, H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

}
