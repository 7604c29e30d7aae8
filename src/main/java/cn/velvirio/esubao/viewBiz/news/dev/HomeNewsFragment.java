/*
 * Shows the home news screen as a tab strip over a ViewPager, one page per news category. initView
 * binds the views and listeners and shows the loading overlay. initData requests the categories; a
 * usable reply rebuilds the tabs behind a leading current-city tab and caches the server list in
 * SharedPreferences. A failed or empty reply shows the network error layout instead. receiveEvent
 * renames the city tab on CHANGE_CITY, and on LOAD_FINISH hides the overlay and the progress
 * dialog.
 */
package cn.velvirio.esubao.viewBiz.news.dev;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.base.CityBean;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.utils.ToastUtil;
import cn.velvirio.esubao.viewBase.BaseFragment;
import cn.velvirio.esubao.viewBase.TabNewFragment.NewsTabAdapter;
import cn.velvirio.esubao.viewBase.TabNewFragment.NewsTabFragment;
import cn.velvirio.esubao.weights.LoadingDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.NetUtils;

public class HomeNewsFragment extends BaseFragment {

    private static final String TAG = NewsTabFragment.class.getSimpleName();

    TabLayout tableLayout;
    ViewPager viewPager;
    FrameLayout flLoading;
    LinearLayout netErrorLayout;
    Button btnRefresh;
    ImageButton ibBack;
    TextView tvNetSetting;

    /**
     * Created in setHomeNewsData; null until the first category list arrives, and replaced on each
     * rebuild.
     */
    NewsTabAdapter fragmentAdapter;
    /**
     * Tab model in page order: index 0 is the current-city entry, followed by the server
     * categories. The same list is handed to NewsTabAdapter, and setHomeNewsData clears and
     * refills it in place.
     */
    private List<NewsType> newsTypeList = new ArrayList<>();

    public HomeNewsFragment() {

    }

    public static HomeNewsFragment newInstance() {
        HomeNewsFragment fragment = new HomeNewsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_home_news;
    }


    @Override
    protected String registerEvent() {
        return "news";
    }

    @Override
    protected void initView() {
        Log.e(TAG, "initView");
        if (getView() == null) {
            return;
        }
        tableLayout = getView().findViewById(R.id.table_layout);
        viewPager = getView().findViewById(R.id.view_pager);
        btnRefresh = getView().findViewById(R.id.btn_refresh);
        ibBack = getView().findViewById(R.id.btn_back_no_network);
        flLoading = getView().findViewById(R.id.loading);
        netErrorLayout = getView().findViewById(R.id.net_error);
        tvNetSetting = getView().findViewById(R.id.tv_net_setting);
        netErrorLayout.setVisibility(View.GONE);
        ibBack.setVisibility(View.GONE);

        btnRefresh.setOnClickListener(view -> {
            // Retrying without a connection only shows a toast; with one, initData repeats the
            // whole category request.
            if (!NetUtils.checkNet(mContext)) {
                ToastUtil.show(mContext, "网络连接失败", Toast.LENGTH_SHORT);
            } else {
                initData();
            }
        });

        tvNetSetting.setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        });

        // Only a LOAD_FINISH event in receiveEvent hides this overlay, so it stays up on every
        // error path of loadInformation.
        flLoading.setVisibility(View.VISIBLE);

        tableLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab gets a 0.4F bold span and the unselected one 0.0F, rebuilt from
                // the tab's current text so the label is kept.
                tab.setText(
                        BoldSpanUtil.getSpanString(getActivity(), tab.getText().toString(), 0.4F)
                );
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setText(
                        BoldSpanUtil.getSpanString(getActivity(), tab.getText().toString(), 0.0F)
                );
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the already selected tab calls refreshDataAndShowTop on the current
                // page; tabs exist only after setHomeNewsData has created fragmentAdapter.
                fragmentAdapter.getCurrentFragment().refreshDataAndShowTop();
            }
        });
        tableLayout.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // canScrollHorizontally(1) is false once the strip is scrolled fully to its right
                // end, and only then is the plain white background used.
                if (!tableLayout.canScrollHorizontally(1)) {
                    tableLayout.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    tableLayout.setBackground(getResources().getDrawable(R.drawable.background_tab_news));
                }
            }
        });
    }

    @Override
    protected void initData() {
        // 更新新闻分类
        loadInformation();
    }

    private void loadInformation() {
        // Without a network the error layout is shown and no request is made.
        if (!NetUtils.checkNet(mContext)) {
            netErrorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // On this path the dialog is closed only after a failed or empty reply; after a usable
        // reply it waits for LOAD_FINISH.
        LoadingDialog.showProgressDialog(mContext);

        RetrofitWrapper.getInstance(getActivity()).create(ApiServer.class).getHomeNewsTypeList().enqueue(
                new Callback<BaseList<NewsType>>() {
                    @Override
                    public void onResponse(Call<BaseList<NewsType>> call, Response<BaseList<NewsType>> response) {
                        // Tabs are rebuilt and cached only when body and data are both present.
                        // Otherwise no tab loads and posts LOAD_FINISH, so, as on failure, the
                        // progress dialog is closed here and the error layout shown.
                        netErrorLayout.setVisibility(View.GONE);
                        if (response.body() != null && response.body().getData() != null) {
                            setHomeNewsData(response.body().getData().getList());
                            //缓存首页新闻分类
                            saveNewsTypeList(response.body().getData().getList());
                        } else {
                            LoadingDialog.dismissDialog();
                            netErrorLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseList<NewsType>> call, Throwable t) {
                        LoadingDialog.dismissDialog();
                        netErrorLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    public void setHomeNewsData(List<NewsType> list) {
        // Tabs and the list are cleared before the activity check, so a detached fragment ends up
        // with no tabs rather than stale ones.
        tableLayout.removeAllTabs();
        newsTypeList.clear();
        if (getActivity() == null) {
            return;
        }
        // Both values come from the package-named preferences and fall back to the defaults shown
        // when no city has been stored.
        String currCityName = getActivity()
                .getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE)
                .getString("CURRENT_CITY_NAME", "杭州");
        String currCityCode = getActivity()
                .getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE)
                .getString("CURRENT_CITY_AREA_CODE", "330100000000");
        // The city entry is prepended, so server category i ends up at page i + 1.
        newsTypeList.add(new NewsType(0, currCityName, currCityCode));
        newsTypeList.addAll(list);

        for (int i = 0; i < newsTypeList.size(); i++) {
            TabLayout.Tab tab = tableLayout.newTab().setText(newsTypeList.get(i).getClassifyName());
            tableLayout.addTab(tab);
        }
        fragmentAdapter = new NewsTabAdapter(getChildFragmentManager(), newsTypeList);
        viewPager.setAdapter(fragmentAdapter);
        // With 5 server categories the list holds 6 entries and the limit is 6, so every page
        // stays within the offscreen range.
        viewPager.setOffscreenPageLimit(newsTypeList.size());
        tableLayout.setupWithViewPager(viewPager);
    }

    // 读取缓存的新闻分类
    private void setSpNewsTypeList(){
        if (getActivity() == null) return;
        String json = getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE).getString("KEY_NEWS_TYPE_LIST", "");
        if (TextUtils.isEmpty(json)) return;
        // The local list shadows the field; that matters because setHomeNewsData clears the field
        // before addAll, which would empty the list if the field itself were passed.
        List<NewsType> newsTypeList = new Gson().fromJson(json, new TypeToken<List<NewsType>>() {
        }.getType());
        setHomeNewsData(newsTypeList);
    }

    private void saveNewsTypeList(List<NewsType> list) {
        if (getActivity() == null) return;
        // Only the server list is stored, without the city entry, so restoring through
        // setSpNewsTypeList prepends the city tab exactly once.
        String newsTypeParams = new Gson().toJson(list, new TypeToken<List<NewsType>>() {
        }.getType());
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString("KEY_NEWS_TYPE_LIST", newsTypeParams);
        editor.apply();
    }


    @Override
    protected void receiveEvent(Object object) {
        Event event = (Event) object;
        // Every delivered object is cast to Event, and a CHANGE_CITY payload is cast to CityBean.
        if (event.type.equals(Event.Type.CHANGE_CITY)) {
            if (event.object != null) {
                CityBean cityBean = (CityBean) event.object;
                // 最新页签使用当前城市名称
                if (tableLayout.getTabAt(0) != null) {
                    // Only the tab label changes, drawn with the same 0.4F weight as a selected
                    // tab; newsTypeList entry 0 keeps the city code read when the tabs were built.
                    tableLayout.getTabAt(0).setText(BoldSpanUtil.getSpanString(getActivity(),cityBean.getAreaName(),0.4F));
                }
            }
        }else if(event.type.equals(Event.Type.LOAD_FINISH)) {
            flLoading.setVisibility(View.GONE);
            // The dialog may already have been closed on an error path, so it is dismissed only
            // while LoadingDialog still reports it as loading.
            if (LoadingDialog.isLoading()) {
                LoadingDialog.dismissDialog();
            }
        }
    }
}
