/*
 * Pager adapter that creates a CircleListFragment for each TabBean position and uses the tab name
 * as the page title; a null list gives zero pages.
 */
package cn.velvirio.esubao.viewBase.TabCircleFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.velvirio.esubao.bean.circle.TabBean;

import java.util.List;

public class CircleTabFragmentAdapter extends FragmentStatePagerAdapter {
    private List<TabBean> tabBeans;

    public CircleTabFragmentAdapter(FragmentManager fm, List<TabBean> tabBeans) {
        super(fm);
        this.tabBeans = tabBeans;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call, so tabBeans must still hold this position.
        return CircleListFragment.newInstance(tabBeans.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabBeans.get(position).getName();
    }

    @Override
    public int getCount() {
        return tabBeans != null ? tabBeans.size():0;
    }

}
