/*
 * Pages fragments out of a list it shares with its caller, so getItem and getCount always reflect
 * that list. removeFragment deletes one entry, removes the pager child at the same index,
 * refreshes the adapter, and sizes the offscreen limit to the new count.
 */
package cn.velvirio.esubao.viewBiz.mian;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.velvirio.esubao.weights.NoScrollViewPager;

import java.util.List;

public class MainPageAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments;
    private NoScrollViewPager mPager;
    public MainPageAdapter(FragmentManager fm, List<Fragment> fragmentList, NoScrollViewPager pager) {
        super(fm);
        mFragments = fragmentList;
        mPager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    public void removeFragment(int item) {
        mFragments.remove(item);
        mPager.removeViewAt(item);
        notifyDataSetChanged();
        // Matching the limit to the list size keeps every remaining page attached.
        mPager.setOffscreenPageLimit(mFragments.size());
    }

}
