/*
 * Supplies one PostListFragment page per post type to a ViewPager and remembers which page is on
 * screen. getItem and getPageTitle both index the shared list, so tab titles and pages line up by
 * position. setPrimaryItem updates the page that getCurrentFragment returns.
 */
package cn.velvirio.esubao.viewBase.TabPostFragment;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.velvirio.esubao.bean.circle.PostTypeList.PostType;

import java.util.List;

public class PostTabFragmentAdapter extends FragmentStatePagerAdapter {
   private List<PostType> list;
   // 用于记录当前Fragment
   private PostListFragment mCurrentFragment;
   private boolean isCircleManager;
   private int circleId;

   /**
    * Leaves isCircleManager false and circleId 0.
    */
   public PostTabFragmentAdapter(FragmentManager fm, List<PostType> list) {
        super(fm);
        this.list = list;
    }

   public PostTabFragmentAdapter(FragmentManager fm, List<PostType> list, boolean isCircleManager, int circleId) {
       super(fm);
       this.list = list;
       this.isCircleManager = isCircleManager;
       this.circleId = circleId;
   }

    @Override
    public Fragment getItem(int position) {
        // Each page gets its own post type plus the circle id and the manager flag given to the
        // constructor.
        return PostListFragment.newInstance(list.get(position), circleId,isCircleManager);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list.get(position).getPostTypeName();
    }

    @Override
    public int getCount() {
       // A null list counts as zero pages.
       return list != null? list.size() : 0 ;

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The cast holds because getItem only creates PostListFragment pages.
        mCurrentFragment = (PostListFragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public PostListFragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
