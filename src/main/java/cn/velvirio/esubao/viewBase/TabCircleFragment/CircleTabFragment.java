/*
 * Hosts a TabLayout linked to a ViewPager whose pages are CircleListFragment instances, one per
 * TabBean. Tabs come from the list given to newInstance and are laid out in initData, or from
 * setData, which rebuilds the tabs and the pager adapter from a new list. The pager adapter uses
 * the child fragment manager, so the tab pages belong to this fragment.
 */
package cn.velvirio.esubao.viewBase.TabCircleFragment;

import android.os.Bundle;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.TabBean;
import cn.velvirio.esubao.viewBase.BaseFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class CircleTabFragment extends BaseFragment {

    private static final String TAG = CircleTabFragment.class.getSimpleName();
    TabLayout tableLayout;
    ViewPager viewPager;
    /**
     * Tabs given to newInstance are held only in this field, not in the arguments Bundle.
     */
    private List<TabBean> tabList = new ArrayList<>();

    public static CircleTabFragment newInstance() {
        Log.e(TAG, "newInstance:TabFragment ");
        CircleTabFragment fragment = new CircleTabFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static CircleTabFragment newInstance(List<TabBean> tabs) {
        Log.e(TAG, "newInstance:TabFragment ");
        CircleTabFragment fragment = new CircleTabFragment();
        fragment.setArguments(new Bundle());
        //获取到帖子的类型
        fragment.tabList = tabs;
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        Log.e(TAG, "getLayoutResource");
        return R.layout.fragment_chapter_list;
    }

    @Override
    protected void initView() {
        Log.e(TAG, "initView");
        // Both views come from the inflated fragment_chapter_list layout; initData and setData
        // rely on them being set here.
        tableLayout = getView().findViewById(R.id.table_layout);
        viewPager = getView().findViewById(R.id.view_pager);
    }

    @Override
    protected void initData() {
        Log.e(TAG, "initData");
        //设置table
        for (TabBean tab : tabList) {
            tableLayout.addTab(tableLayout.newTab().setText(tab.getName()));
        }
        CircleTabFragmentAdapter pagerAdapter = new CircleTabFragmentAdapter(getChildFragmentManager(), tabList);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every tab's page alive at once; ViewPager treats a limit below 1 as its default of
        // 1.
        viewPager.setOffscreenPageLimit(tabList.size());
        // setupWithViewPager repopulates the tabs from the adapter, so the tabs shown take their
        // text from getPageTitle.
        tableLayout.setupWithViewPager(viewPager);

    }

    /**
     * Must run after initView, since it uses tableLayout and viewPager. tabList gets a copy of the
     * entries, while the new adapter holds the caller's list itself.
     */
    public void setData(List<TabBean> tabs) {
        Log.e(TAG, "setData: tabs" + tabs.toString());
        tableLayout.removeAllTabs();
        tabList.clear();
        tabList.addAll(tabs);
        for (TabBean tab : tabs) {
            tableLayout.addTab(tableLayout.newTab().setText(tab.getName()));
        }
        CircleTabFragmentAdapter pagerAdapter = new CircleTabFragmentAdapter(getChildFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(tabs.size());
        tableLayout.setupWithViewPager(viewPager);
    }

    public void logeText(String s) {
        Log.e(TAG, "logeText: " + s);

    }
}
