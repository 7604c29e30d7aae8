/*
 * Shows the sub-types of one news type as tabs, each page being a ScienceListFragment. initData
 * reads the NewsType passed in the intent, titles the screen with it and asks the server for types
 * whose parentId is its id. When they arrive, initTabLayout builds a ScienceTabAdapter, sets it on
 * the pager that initView already linked to the TabLayout, and gives each tab a custom view. A
 * failed request only shows a toast, and the no-network view's refresh button reruns initData once
 * a network check passes.
 */
package cn.velvirio.esubao.viewBiz.news.science

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import cn.velvirio.esubao.R
import cn.velvirio.esubao.bean.base.BaseList
import cn.velvirio.esubao.bean.news.NewsType
import cn.velvirio.esubao.net.ApiServer
import cn.velvirio.esubao.net.RetrofitWrapper
import cn.velvirio.esubao.utils.ToastUtil
import cn.velvirio.esubao.viewBase.BaseActivity
import cn.velvirio.esubao.weights.NoScrollViewPager

import com.google.android.material.tabs.TabLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import velvirio.cn.sc_base.NetUtils

class ScienceListActivity : BaseActivity() {
    companion object {
        private val TAG = ScienceListActivity::class.java.simpleName
    }

    override fun getLayoutResource(): Int = R.layout.activity_news_science_list

    override fun initView() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            mContext.onBackPressed()
        }
        val tabLayout: TabLayout? = findViewById(R.id.tab_science_type)
        tabLayout?.let {
            // The pager has no adapter yet; setupWithViewPager keeps listening, so the tabs are
            // created from the adapter's page titles when initTabLayout sets it.
            it.setupWithViewPager(findViewById<NoScrollViewPager>(R.id.view_pager))
            it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
            })
            it.setOnScrollChangeListener { _, _, _, _, _ ->
            }
        }
        val noNetworkView: View? = findViewById(R.id.default_empty)
        noNetworkView?.let {
            val ivBack: ImageButton = it.findViewById(R.id.btn_back_no_network)
            ivBack.setOnClickListener { onBackPressed() }
            val btnRefresh: Button = it.findViewById(R.id.btn_refresh)
            // The retry reruns the whole load, including reading the intent again, but only after
            // NetUtils reports a connection.
            btnRefresh.setOnClickListener {
                // 判断是否有网络
                if (!NetUtils.checkNet(mContext)) {
                    ToastUtil.show(mContext, "网络连接失败", Toast.LENGTH_SHORT)
                } else {
                    initData()
                }
            }
            val tvNetSetting: TextView = it.findViewById(R.id.tv_net_setting)
            tvNetSetting.setOnClickListener {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        }
    }

    lateinit var fragmentAdapter: ScienceTabAdapter

    override fun initData() {
        // The intent must carry a NewsType under currentNewsType; the cast fails if it is absent.
        val currentNewsType = intent.getSerializableExtra("currentNewsType") as NewsType
        val tvTitle: TextView = findViewById(R.id.tv_title)
        tvTitle.text = currentNewsType.classifyName
        getSubTypeListByType(currentNewsType)
    }

    private fun getSubTypeListByType(type: NewsType) {
        val params = HashMap<String, String>()
        // isActive is fixed to 0 and parentId is the id of the type being shown.
        params["isActive"] = "0"
        params["parentId"] = "${type.id}"
        val apiServer = RetrofitWrapper.getInstance(this).create(
            ApiServer::class.java)
        apiServer.listNewsClassify(params).enqueue(object :
            Callback<BaseList<NewsType>> {
            override fun onResponse(
                call: Call<BaseList<NewsType>>,
                response: Response<BaseList<NewsType>>
            ) {
                // An empty body or null data leaves the screen without tabs and shows no message.
                val result = response.body() ?: return
                val data = result.data ?: return
                initTabLayout(data.list)
            }

            override fun onFailure(call: Call<BaseList<NewsType>>, t: Throwable) {
                Toast.makeText(this@ScienceListActivity, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun initTabLayout(typeList: List<NewsType>) {
        fragmentAdapter = ScienceTabAdapter(
            supportFragmentManager,
            typeList
        )
        findViewById<NoScrollViewPager>(R.id.view_pager).adapter = fragmentAdapter
        // A limit equal to the page count keeps every list alive: with 5 types, all 5 fragments
        // stay attached and do not refetch when revisited.
        findViewById<NoScrollViewPager>(R.id.view_pager).offscreenPageLimit = typeList.size
        for (i in 0 until fragmentAdapter.count) {
            // These tabs exist because the pager's adapter was just set; each gets the custom
            // layout, and only the first is marked selected so it starts highlighted.
            val tabItem = findViewById<TabLayout>(R.id.tab_science_type).getTabAt(i)
            tabItem?.setCustomView(R.layout.tab_custom_item_science)
            if (i == 0) {
                tabItem?.customView!!.findViewById<View>(R.id.tv_title).isSelected = true
            }
            val tvTitle = tabItem?.customView?.findViewById<View>(R.id.tv_title) as TextView
            // Titles are taken from typeList by index, which is the same order the adapter uses
            // for its pages.
            tvTitle.text = typeList[i].classifyName
        }
    }
}
