/*
 * Shows one type's articles as a paged, pull-to-refresh list and opens a tapped article in
 * H5Activity. initView wraps NewsScienceAdapter in an EmptyWrapper for the blank state, puts it on
 * the RecyclerView and hooks the SmartRefreshLayout; fetchNews relies on those lateinit adapters,
 * so initView must run first. initData and a pull-down reset pageNum to 1 before calling
 * fetchNews, while load-more calls it with the current page. fetchNews asks for ten rows of that
 * page, replaces the shared data list on page 1 or appends otherwise, then advances pageNum and
 * posts LOAD_FINISH on the news channel.
 */
package cn.velvirio.esubao.viewBiz.news.science

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.velvirio.esubao.R
import cn.velvirio.esubao.bean.base.BaseList
import cn.velvirio.esubao.bean.base.Const
import cn.velvirio.esubao.bean.news.NewsType
import cn.velvirio.esubao.bean.news_science.NewsScience
import cn.velvirio.esubao.bean.user.DataModel
import cn.velvirio.esubao.event.Event
import cn.velvirio.esubao.event.RxEvent
import cn.velvirio.esubao.h5.H5Activity
import cn.velvirio.esubao.h5.WebUtils
import cn.velvirio.esubao.net.ApiServer
import cn.velvirio.esubao.net.RetrofitWrapper
import cn.velvirio.esubao.viewBase.BaseFragment

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import velvirio.cn.sc_base.NetUtils

/**
 * Each instance lists the articles of one NewsType, queried by its classifyKey. The type is kept in
 * the arguments, so a fragment the system recreates through the no-argument constructor has it too.
 */
class ScienceListFragment() : BaseFragment() {
    constructor(newsType: NewsType) : this() {
        arguments = Bundle().apply { putSerializable("newsType", newsType) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was built
     * without them.
     */
    val newsType: NewsType
        get() = requireArguments().getSerializable("newsType") as NewsType

    companion object {
        val TAG = ScienceListFragment::class.simpleName
        fun newInstance(newsType: NewsType): ScienceListFragment {
            return ScienceListFragment(newsType)
        }
    }

    override fun getLayoutResource(): Int = R.layout.fragment_refresh_list

    override fun initView() {
        // The adapter gets the same list object as data, so fetchNews changes that list in place
        // and only has to notify the wrapper.
        newsScienceAdapter =
            NewsScienceAdapter(activity, data)
        emptyWrapper = EmptyWrapper(
            newsScienceAdapter
        )
        // The wrapper shows default_blank_list whenever the list has no rows.
        emptyWrapper.setEmptyView(R.layout.default_blank_list)
        newsScienceAdapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                // The position indexes the adapter's list, which is the data list this fragment
                // fills.
                val item = newsScienceAdapter.datas[position]
                gotoH5NewDetail(item)
            }

            override fun onItemLongClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ): Boolean {
                return false
            }
        })
        val recyclerView: RecyclerView? = view!!.findViewById(R.id.recycler_view)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = emptyWrapper
        }
        val smartRefreshLayout: SmartRefreshLayout? = view!!.findViewById(R.id.smart_refresh_layout)
        smartRefreshLayout?.let {
            it.setEnableLoadMore(true)
            it.setHeaderTriggerRate(0.3f)
            it.setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // Restarting at page 1 makes the next response replace the list instead of
                    // appending to it.
                    pageNum = 1
                    fetchNews()
                }
            })
            it.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // pageNum already points at the next page, since each filled response
                    // incremented it.
                    fetchNews()
                }
            })
        }
    }

    fun gotoH5NewDetail(item: NewsScience?) {
        // 判断是否有网络
        if (!NetUtils.checkNet(mContext)) {
            Toast.makeText(activity, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        item?.let {
            // The article is addressed by id with two flags as query parameters; for id 42 this
            // gives BASE/science-article/42?isImplantIndex=true&isH5Shell=true, and a logged-in
            // user gets &token= and the token appended.
            val url = Const.Url.BASE + "/science-article/${item.id}?isImplantIndex=true&isH5Shell=true"
            val newUrl = if (DataModel.isLogged()) "${url}&token=${DataModel.getToken()}"
            else url
            val intent = Intent(activity, H5Activity::class.java)
            intent.putExtra("activityFlag", "newsDetail")
            intent.putExtra(WebUtils.EXTRA_URL, newUrl)
            startActivity(intent)
        }
    }

    override fun initData() {
        pageNum = 1
        fetchNews()
    }

    var pageNum = 1
    lateinit var emptyWrapper: EmptyWrapper<NewsScience>
    lateinit var newsScienceAdapter: NewsScienceAdapter
    var data = arrayListOf<NewsScience>()

    fun fetchNews() {
        // 判断是否有网络
        if (!NetUtils.checkNet(mContext)) {
            // Either gesture may have started this call, so both the refresh and the load-more
            // animations are stopped.
            view!!.findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)?.finishRefresh()
            view!!.findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)?.finishLoadMore()
            Toast.makeText(activity, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        // Captured here so the callback can stop the animations when the response arrives.
        val smartRefreshLayout = view!!.findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
        val params = HashMap<String, String>()
        params["pageNum"] = "$pageNum"
        // Pages hold ten rows each.
        params["pageSize"] = "10"
        params["classifyKey"] = newsType.classifyKey
        val apiServer = RetrofitWrapper.getInstance(activity).create(
            ApiServer::class.java)
        apiServer.pageScienceArticle(params).enqueue(object :
            Callback<BaseList<NewsScience>> {
            override fun onResponse(
                call: Call<BaseList<NewsScience>>,
                response: Response<BaseList<NewsScience>>
            ) {
                // Both animations are stopped first, so even an empty body or null data ends the
                // spinner.
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
                val result = response.body()
                val pageData = result?.data ?: return
                // With a total of 0 pageNum is unchanged and no LOAD_FINISH is posted; on page 1 the
                // old rows go, so the empty view shows.
                if (pageData.total == 0) {
                    if (pageNum == 1) {
                        data.clear()
                        emptyWrapper.notifyDataSetChanged()
                    }
                    return
                }
                if (!pageData.isHasNextPage) {
                    // With no next page, the layout shows its no-more-data state instead of
                    // offering another load.
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
                pageData.let {
                    // Page 1 clears the old rows before adding, so a refresh replaces the list
                    // while later pages append.
                    if (pageNum == 1) {
                        data.clear()
                        emptyWrapper.notifyDataSetChanged()
                    }
                    data.addAll(it.list)
                    emptyWrapper.notifyDataSetChanged()
                    // Advances only after rows were added: after a first page of 10, the next
                    // load-more asks for page 2.
                    pageNum ++
                    RxEvent.getInstance().postEvent("news", Event(Event.Type.LOAD_FINISH, null))
                }
            }

            override fun onFailure(call: Call<BaseList<NewsScience>>, t: Throwable) {
                // pageNum is unchanged here, so the next load-more asks for the same page again;
                // LOAD_FINISH is still posted.
                RxEvent.getInstance().postEvent("news", Event(Event.Type.LOAD_FINISH, null))
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }
}
