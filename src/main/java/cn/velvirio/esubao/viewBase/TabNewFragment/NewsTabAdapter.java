/*
 * Supplies one page fragment per NewsType in the shared list to a ViewPager, and picks the
 * fragment class from the type's classify key. It also records the page the pager marks as
 * primary, so the hosting fragment can reach the page the user is looking at.
 */
package cn.velvirio.esubao.viewBase.TabNewFragment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.viewBase.newsListFragmetn.HomeNewsListFragment;
import cn.velvirio.esubao.viewBiz.news.science.ScienceFragment;

import java.util.List;

public class NewsTabAdapter extends FragmentStatePagerAdapter {

    /**
     * Set by setPrimaryItem each time the pager changes its primary page, and null until the pager
     * first calls it.
     */
    private HomeNewsListFragment mCurrentFragment;
    private List<NewsType> list;

    public NewsTabAdapter(FragmentManager fm, List<NewsType> list) {
        super(fm);
        this.list = list;
    }


    @Override
    public Fragment getItem(int position) {
        // The "emergency_science" key gets its own fragment class, and every other key gets a news
        // list page built from the same NewsType.
        if(list.get(position).getClassifyKey().equals("emergency_science")){
            return ScienceFragment.newInstance(list.get(position));
        }else{
            return HomeNewsListFragment.newInstance(list.get(position));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list.get(position).getClassifyName();
    }

    @Override
    public int getCount() {
        // A null list reports zero pages, so the pager shows nothing instead of reading the list.
        return list != null ? list.size() : 0;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        mCurrentFragment = (HomeNewsListFragment) object; //获取用户正在操作的fragment
        super.setPrimaryItem(container, position, object);
    }

    public HomeNewsListFragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
