/*
 * Hosts a tab strip over a ViewPager of news categories. initView binds the views and the tab
 * listener, and setHomeNewsData must run after it because it rebuilds the tabs, puts a local-city
 * tab first and attaches a new NewsTabAdapter. Selecting a tab bolds its title, and reselecting it
 * asks the current page to refresh and show its top. A change-city event on the "news" channel
 * renames the first tab.
 */
package cn.velvirio.esubao.viewBase.TabNewFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.CityBean;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.viewBase.BaseFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class NewsTabFragment extends BaseFragment {

    private static final String TAG = NewsTabFragment.class.getSimpleName();
    /**
     * The adapter is given this same list, and each setHomeNewsData call clears and refills it in
     * place.
     */
    private List<NewsType> newsTypeList = new ArrayList<>();

    TabLayout tableLayout;
    ViewPager viewPager;
    NewsTabAdapter fragmentAdapter;

    public static NewsTabFragment newInstance() {
        Log.e(TAG, "newInstance:TabFragment ");
        NewsTabFragment fragment = new NewsTabFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        Log.e(TAG, "getLayoutResource" );
        return R.layout.fragment_tab_news;
    }

    @Override
    protected void initView() {
        Log.e(TAG, "initView" );
        tableLayout = getView().findViewById(R.id.table_layout);
        viewPager = getView().findViewById(R.id.view_pager);

        // Selected titles get a 0.4f span from BoldSpanUtil, and deselected titles go back to
        // 0.0f.
        tableLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setText(BoldSpanUtil.getSpanString(getActivity(),tab.getText().toString(),0.4f));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setText(BoldSpanUtil.getSpanString(getActivity(),tab.getText().toString(),0.0f));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // This needs fragmentAdapter to have been set by setHomeNewsData and the pager to
                // have reported a primary page, because getCurrentFragment returns null before
                // that.
                fragmentAdapter.getCurrentFragment().refreshDataAndShowTop();
            }
        });

    }


    @Override
    protected void initData() {
        Log.e(TAG, "initData" );
    }


    public void setHomeNewsData(List<NewsType> list) {
        // The tabs and the list are cleared before the activity check, so a fragment with no
        // activity ends up with an empty strip.
        tableLayout.removeAllTabs();
        newsTypeList.clear();

        if(getActivity() == null){
            return ;
        }
        // Both values come from the app-private preferences file named after the package, and
        // built-in defaults apply when no city has been saved.
        String cityName = getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE)
                .getString("CURRENT_CITY_NAME","杭州");

        String cityAreaCode = getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE)
                .getString("CURRENT_CITY_AREA_CODE","330100000000");


        // The city tab sits at index 0, ahead of the given categories, and receiveEvent relies on
        // that position when it renames the tab.
        newsTypeList.add(new NewsType(0,cityName,cityAreaCode));
        newsTypeList.addAll(list);

        for (int i = 0; i< newsTypeList.size(); i++) {
            TabLayout.Tab tabNew = tableLayout.newTab().setText(newsTypeList.get(i).getClassifyName());
            tableLayout.addTab(tabNew);
        }
        fragmentAdapter = new NewsTabAdapter(getChildFragmentManager(), newsTypeList);
        viewPager.setAdapter(fragmentAdapter);
        // The off-screen limit is set to the page count, so swiping keeps the other pages'
        // fragments instead of tearing them down.
        viewPager.setOffscreenPageLimit(newsTypeList.size());
        // From here on, the tab titles are filled from the adapter's getPageTitle for each page.
        tableLayout.setupWithViewPager(viewPager);

    }

    /**
     * 接受到外部消息
     */
    @Override
    protected void receiveEvent(Object data) {
        // Events arrive on the channel named by registerEvent, and only CHANGE_CITY is handled,
        // with its payload read as a CityBean.
        Event event = (Event) data;

        if (event.type.equals(Event.Type.CHANGE_CITY)) {
            // 更改城市
            if (event.object != null) {
                CityBean cityBean = (CityBean) event.object;
                // Only the label changes here. The first page's NewsType keeps the old city until
                // setHomeNewsData runs again.
                if(tableLayout.getTabAt(0) != null){
                    tableLayout.getTabAt(0).setText(BoldSpanUtil.getSpanString(getActivity(),cityBean.getAreaName(),0.4f));
                }
            }
        }
    }

    @Override
    protected String registerEvent() {
        // Channel name that receiveEvent listens on.
        return "news";
    }

}
