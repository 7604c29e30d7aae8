/*
 * Pager adapter that makes one ScienceListFragment per NewsType in list, titled by its
 * classifyName; the state adapter may destroy pages and recreate them later through getItem.
 */
package cn.velvirio.esubao.viewBiz.news.science

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import cn.velvirio.esubao.bean.news.NewsType

class ScienceTabAdapter(fragmentManager: FragmentManager, val list: List<NewsType>) : FragmentStatePagerAdapter(
    fragmentManager
) {
    override fun getItem(position: Int): Fragment =
        ScienceListFragment.newInstance(list[position])

    override fun getCount(): Int = list.size

    override fun getPageTitle(position: Int): CharSequence? = list[position].classifyName
}
