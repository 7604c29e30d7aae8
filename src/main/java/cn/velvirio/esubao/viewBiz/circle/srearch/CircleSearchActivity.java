/*
 * Searches circles by name and lets the user act on a tapped result. Submitting a query trims and
 * checks it, sends it with the user token to queryCircle, and on a reply with data replaces
 * circleList in place; the list is shown through an EmptyWrapper, so no hits show a blank layout.
 * Tapping a result opens the circle, shows a pending notice, or offers an apply dialog, depending
 * on joinWay and joinStatus. A successful application marks that row pending without a new search.
 * A JOINED_CIRCLE event on the "circle" channel reruns the last search.
 */
package cn.velvirio.esubao.viewBiz.circle.srearch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.circle.CircleList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.StatusBarUtil;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.weights.LoadingDialog;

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

public class CircleSearchActivity extends BaseActivity {
    private static final String TAG = CircleSearchActivity.class.getSimpleName();
    private SmartRefreshLayout refreshLayout;
    LinearLayout llBlank;
    private RecyclerView rvCircle;
    private CircleSearchAdapter circleAdapter;
    /**
     * The list shared with circleAdapter; it is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private List<CircleBean> circleList = new ArrayList<>();
    private EmptyWrapper emptyWrapper;
    SearchView svCircle;
    /**
     * Trimmed text of the latest submit, possibly empty; receiveEvent reruns the search with it
     * only when it is non-empty.
     */
    private String searchKey;

    Button btnSearch;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_search_circle;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        StatusBarUtil.colorBar(this, R.color.colorPrimary);
        Log.e(TAG, "initView: initView" );
        llBlank = findViewById(R.id.ll_blank_search);

        rvCircle = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.smart_refresh_layout);
        // Pull-to-refresh is off and load-more is marked finished at once, so each search arrives
        // in one request with no paging.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.finishLoadMoreWithNoMoreData();
        btnSearch = findViewById(R.id.btn_search);
        // This button closes the screen, hence the cancel label.
        btnSearch.setText("取消");

        svCircle = findViewById(R.id.search_view_circle);
        svCircle.setFocusable(true);
        svCircle.requestFocusFromTouch();
        svCircle.findViewById(R.id.search_plate).setBackground(null);
        svCircle.findViewById(R.id.submit_area).setBackground(null);

        svCircle.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getFirstCircleList();
                // Returning false leaves the SearchView's own submit handling in place after the
                // search starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        btnSearch.setOnClickListener(view -> onBackPressed());

        circleAdapter = new CircleSearchAdapter(CircleSearchActivity.this, circleList);
        // The RecyclerView is given the wrapper, not circleAdapter, so an empty result shows the
        // blank search layout; refreshes must therefore go through emptyWrapper.
        emptyWrapper = new EmptyWrapper<>(circleAdapter);
        emptyWrapper.setEmptyView(R.layout.default_blank_list_circle_search);
        rvCircle.setLayoutManager(new LinearLayoutManager(CircleSearchActivity.this));
        rvCircle.setAdapter(emptyWrapper);
        rvCircle.setNestedScrollingEnabled(true);

        circleAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                CircleBean circleBean = circleAdapter.getDatas().get(position);
                // Open joining (joinWay 0) or an approved member (joinStatus 1) goes straight in;
                // 0 means an application is pending and -1 means not joined, which gets the apply
                // dialog. Any other status does nothing. For example, joinWay 1 with joinStatus -1
                // shows the dialog.
                if (circleBean.getJoinWay() == 0 || circleBean.getJoinStatus() == 1) {
                    gotoCircle(circleBean.getId());
                } else if (circleBean.getJoinStatus() == 0) {
                    Toast.makeText(mContext, "请耐心等待审核", Toast.LENGTH_SHORT).show();
                } else if (circleBean.getJoinStatus() == -1) {
                    showVisitDialog(circleBean);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    protected String registerEvent() {
        return "circle";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showVisitDialog(CircleBean circleBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您尚未成为圈子成员，申请加入，即可访问");
        // The dialog cannot be dismissed outside its buttons, so the user must choose apply or
        // cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("申请加入",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 申请加入
                        joinCircle(circleBean);
                        dialog.dismiss();

                    }
                });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void joinCircle(CircleBean circleBean) {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        // The numeric id is turned into a string by concatenation because every parameter is a
        // string.
        params.put("circleId", circleBean.getId() + "");

        RetrofitWrapper.getInstance(CircleSearchActivity.this)
                .create(ApiServer.class)
                .intoCircle(params)
                .enqueue(new Callback<BaseBean<Integer>>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseBean<Integer>> call, @NonNull Response<BaseBean<Integer>> response) {
                        // A null body, as on an HTTP error, gets the same message as a network
                        // failure.
                        if (null == response.body()) {
                            Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        } else if (response.body().getData() != null && response.body().getData() == 0) {
                            circleBean.setJoinStatus(0);
                            emptyWrapper.notifyDataSetChanged();
                            Toast.makeText(mContext, "申请发送成功，请等待审核", Toast.LENGTH_SHORT).show();
                        } else if (response.body().getCode() != 0 && !TextUtils.isEmpty(response.body().getMessage())) {
                            Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseBean<Integer>> call, @NonNull Throwable t) {
                        Toast.makeText(mContext, "加入圈子失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void getFirstCircleList() {
        // Trimming makes a query of only spaces count as empty, so it is rejected before any
        // request is sent.
        searchKey = svCircle.getQuery().toString().trim();
        if (TextUtils.isEmpty(searchKey)) {
            Toast.makeText(CircleSearchActivity.this, "请先输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e(TAG, "getFirstCircleList: str = " + searchKey );
        // Hides the initial blank placeholder once a real search starts; nothing here shows it
        // again.
        llBlank.setVisibility(View.GONE);
        getCircleList(searchKey);
    }

    private void getCircleList(String keyWords) {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("circleName", keyWords);
        Call<BaseBean<CircleList>> call = RetrofitWrapper.getInstance(CircleSearchActivity.this)
                .create(ApiServer.class).queryCircle(params);
        Log.e(TAG, "getCircleList: call = " + call.request().url().toString() );
        // The loading dialog is dismissed in both callbacks, so each request opens and closes it
        // once.
        LoadingDialog.showProgressDialog(CircleSearchActivity.this);
        call.enqueue(new Callback<BaseBean<CircleList>>() {
            @Override
            public void onResponse(@NonNull Call<BaseBean<CircleList>> call, @NonNull Response<BaseBean<CircleList>> response) {
                LoadingDialog.dismissDialog();
                // Only a body with data replaces the results; on failure or null data, the
                // previous list stays on screen.
                if (response.body() != null && response.body().getData() != null) {
                    circleList.clear();
                    circleList.addAll(response.body().getData().getList());
                    // The adapter gets the keywords used for this request, not the text currently
                    // in the box.
                    circleAdapter.setKeyWords(keyWords);
                    showData();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseBean<CircleList>> call, @NonNull Throwable t) {
                LoadingDialog.dismissDialog();

            }
        });
    }

    private void showData() {
        // Hides the keyboard, then refreshes through the wrapper so that zero hits show the empty
        // layout.
        checkAndCloseSoftKeyboard();
        emptyWrapper.notifyDataSetChanged();
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && mContext.getCurrentFocus() != null) {
            svCircle.requestFocus();
            imm.showSoftInput(svCircle, 0);
        }
    }

    private void gotoCircle(int circleId) {
        Intent intent = new Intent(mContext, CircleActivity.class);
        intent.putExtra("circleId", circleId);
        startActivity(intent);
    }

    @Override
    protected void receiveEvent(Object event) {
        // The event is cast without a check, so every object on this channel is expected to be an
        // Event. Before any non-empty search, nothing is fetched.
        if (((Event) event).type.equals(Event.Type.JOINED_CIRCLE)) {
            if (TextUtils.isEmpty(searchKey)) return;
            getCircleList(searchKey);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same "circle" name that registerEvent returns.
        unRegisterEvent("circle");
    }
}
