/*
 * Shows one swipeable page per post type under a TabLayout, for one circle. A newInstance factory
 * stores the circle id, the manager flag and the type list in fields. initView finds the tab strip
 * and pager and wires tab selection, then initData builds a PostTabFragmentAdapter over the same
 * list and links tabs to pager. setData later refills that list and swaps in a fresh adapter, and
 * a reselected tab refreshes the page the adapter reports as current.
 */
package cn.velvirio.esubao.viewBase.TabPostFragment;

import android.os.Bundle;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.PostTypeList.PostType;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.viewBase.BaseFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class PostTabFragment extends BaseFragment {
    private static final String TAG = PostTabFragment.class.getSimpleName();
    private List<PostType> postTypeList = new ArrayList<PostType>();
    TabLayout tableLayout;
    ViewPager viewPager;
    PostTabFragmentAdapter fragmentAdapter;
    private boolean isCircleManager;
    private int circleId;

    public static PostTabFragment newInstance(int circleId, boolean isCircleManager,List<PostType> postTypeList) {
        Log.e(TAG, "newInstance:TabFragment ");
        PostTabFragment fragment = new PostTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.circleId = circleId;
        fragment.isCircleManager = isCircleManager;
        fragment.postTypeList = postTypeList;
        return fragment;
    }

    /**
     * Same as the other factory, except that isCircleManager keeps its default of false.
     */
    public static PostTabFragment newInstance(int circleId, List<PostType> postTypeList) {
        Log.e(TAG, "newInstance:TabFragment ");
        PostTabFragment fragment = new PostTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.postTypeList = postTypeList;
        fragment.circleId = circleId;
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
        tableLayout =  getView().findViewById(R.id.table_layout);
        viewPager =  getView().findViewById(R.id.view_pager);
        // Selecting a tab re-spans its own current text with 0.8f via BoldSpanUtil, and
        // unselecting re-spans it with 0.0f, so the style follows the selection.
        tableLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setText(BoldSpanUtil.getSpanString(getActivity(), tab.getText().toString(), 0.8f));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setText(BoldSpanUtil.getSpanString(getActivity(), tab.getText().toString(), 0.0f));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the visible tab again reloads the page the adapter last recorded in
                // setPrimaryItem, rather than switching pages.
                fragmentAdapter.getCurrentFragment().refreshData();
            }
        });

    }

    @Override
    protected void initData() {
        Log.e(TAG, "initData");
        // The child fragment manager is used because the pages live inside this fragment;
        // tableLayout and viewPager must already be set by initView.
        fragmentAdapter = new PostTabFragmentAdapter(getChildFragmentManager(), postTypeList, isCircleManager, circleId);
        this.viewPager.setAdapter(fragmentAdapter);
        // A limit equal to the type count keeps every page alive once it is created, so switching
        // tabs does not rebuild a page's list; for example, 4 types give a limit of 4.
        viewPager.setOffscreenPageLimit(postTypeList.size());
        this.tableLayout.setupWithViewPager(this.viewPager);

        for (PostType postType : postTypeList) {
            tableLayout.addTab(tableLayout.newTab().setText(postType.getPostTypeName()));
        }

        fragmentAdapter.notifyDataSetChanged();


    }

    public void setData(List<PostType> list){
        Log.e(TAG, "setData: postList" + list.toString() );
        // Old tabs are dropped and the field list is refilled in place before the new adapter is
        // built on it, so the adapter and the tabs index the same entries.
        tableLayout.removeAllTabs();
        postTypeList.clear();
        postTypeList.addAll(list);
        for (PostType postType : postTypeList) {
            tableLayout.addTab(tableLayout.newTab().setText(postType.getPostTypeName()));
        }

        // A new adapter, rather than a notify on the old one, makes the pager create pages for the
        // new types.
        fragmentAdapter = new PostTabFragmentAdapter(getChildFragmentManager(), postTypeList, isCircleManager, circleId);
        this.viewPager.setAdapter(fragmentAdapter);
        viewPager.setOffscreenPageLimit(postTypeList.size());
        this.tableLayout.setupWithViewPager(this.viewPager);

    }


}
