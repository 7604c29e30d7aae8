/*
 * Lets the user pick a news city from a list passed in the intent, with an alphabet index bar,
 * sticky letter headers and a search box. initData wires the whole screen over the full list.
 * Typing a query swaps the adapter to a filtered list and hides the headers and the index bar.
 * Clearing the query reruns initData to restore them. Picking a city posts a CHANGE_CITY event and
 * closes the screen.
 */
package cn.velvirio.esubao.viewBase.newsListFragmetn;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.CityBean;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.helper.IndexBarDataHelperImpl;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBiz.adapter.CityAdapter;

import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar;
import com.mcxtzhang.indexlib.suspension.SuspensionDecoration;

import java.util.ArrayList;
import java.util.List;

public class NewsCityListActivity extends BaseActivity {
    public static final String TAG = NewsCityListActivity.class.getSimpleName();
    private TextView tvCurrentCity;
    private SearchView searchViewCity;
    private RecyclerView rvCity;
    /**
     * Full list from the "newsCityList" extra, replaced in initView and again on each run of
     * initData.
     */
    List<CityBean> cityListAll = new ArrayList<>();
    /**
     * Reused buffer for search hits, cleared on each query before it is refilled.
     */
    List<CityBean> cityListSearch = new ArrayList<>();
    private LinearLayoutManager mManager;
    private CityAdapter cityAdapter;
    private IndexBar mIndexBar;//右侧边栏导航区域
    private TextView mTvSideBarHint;//HintTextView 展示当前正在被触摸的字母
    private SuspensionDecoration mDecoration;


    @Override
    protected void initView() {
        cityListAll = getIntent().getParcelableArrayListExtra("newsCityList");
    }

    @Override
    protected void initData() {
        // The current city shown at the top comes from the "newsCity" extra.
        String city = getIntent().getStringExtra("newsCity");
        findViewById(R.id.btn_back).setOnClickListener(view -> {
            mContext.onBackPressed();
        });
        cityListAll = getIntent().getParcelableArrayListExtra("newsCityList");
        tvCurrentCity = findViewById(R.id.tv_current_city);
        tvCurrentCity.setText(city);
        searchViewCity = findViewById(R.id.search_view_city);
        // Clears the SearchView's built-in backgrounds on its query field and submit area.
        searchViewCity.findViewById(R.id.search_plate).setBackground(null);
        searchViewCity.findViewById(R.id.submit_area).setBackground(null);
        searchViewCity.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query rebuilds the full-list screen by calling initData again, which
                // sets a new adapter, a new header decoration and new index bar data.
                if (TextUtils.isEmpty(s)) {
                    initData();
                } else {
                    showSearchResult(s);
                }
                // Returning false leaves SearchView's default handling in place.
                return false;
            }
        });
        rvCity = findViewById(R.id.rv_city);
        rvCity.setLayoutManager(mManager = new LinearLayoutManager(this));
        cityAdapter = new CityAdapter(this, cityListAll);
        // A row tap hands its CityBean to chooseCity.
        cityAdapter.setCityItemListener(bean ->chooseCity(bean));
        rvCity.setAdapter(cityAdapter);
        // Draws the sticky letter headers from the same full list the adapter shows.
        mDecoration = new SuspensionDecoration(this, cityListAll);
        mDecoration.setColorTitleBg(Color.parseColor("#FFFFFFFF"));
        mDecoration.setColorTitleFont(Color.parseColor("#FF808080"));
        mDecoration.setTitleFontSize(40);
        mDecoration.setmTitleHeight(120);
        rvCity.addItemDecoration(mDecoration);
        //分隔条
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.item_decoration_1dp));
        // Added on the first run only: a rerun after a cleared search still has it, as
        // showSearchResult removes only the header decoration added again above.
        if (rvCity.getItemDecorationCount() == 1) {
            rvCity.addItemDecoration(decoration);
        }
        mTvSideBarHint = findViewById(R.id.tvSideBarHint);//HintTextView
        mIndexBar = findViewById(R.id.indexBar_city);//IndexBar

        //indexbar初始化
        mIndexBar.setmPressedShowTextView(mTvSideBarHint)//设置HintTextView
                .setNeedRealIndex(false)//不使用真实的索引
                .setDataHelper(new IndexBarDataHelperImpl())
                .setmLayoutManager(mManager);
        mIndexBar.setmSourceDatas(cityListAll)//设置数据
                .invalidate();
        // Turned back on here after showSearchResult hid it.
        mIndexBar.setVisibility(View.VISIBLE);
        // About 200 ms later, re-applies the same full list to the index bar, the adapter and the
        // header decoration, unless a query has been typed meanwhile: its results stay.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(searchViewCity.getQuery())) {
                    return;
                }
                mIndexBar.setmSourceDatas(cityListAll)//设置数据
                        .invalidate();
                cityAdapter.setDatas(cityListAll);
                cityAdapter.notifyDataSetChanged();
                mDecoration.setmDatas(cityListAll);
            }
        }, 200);
    }

    private void showSearchResult(String s) {
        if (mDecoration != null) {
            // Headers and the index bar reflect the full list, so both are removed while results
            // are filtered.
            rvCity.removeItemDecoration(mDecoration);
        }
        mIndexBar.setVisibility(View.GONE);
        cityListSearch.clear();
        // Notifying right after the clear keeps the RecyclerView in step when the adapter already
        // holds cityListSearch from an earlier query.
        cityAdapter.notifyDataSetChanged();
        for (CityBean cityBean : cityListAll) {
            Log.e(TAG, "cityBean.getBaseIndexPinyin() =  " + cityBean.getBaseIndexPinyin());
            // The name match is case-sensitive, while pinyin and acronym are compared upper-cased;
            // for example, the query "sh" becomes "SH" and matches a pinyin "SHANGHAI".
            if (cityBean.getAreaName().contains(s) || cityBean.getBaseIndexPinyin().toUpperCase().contains(s.toUpperCase())
                    || cityBean.getAreaNameAcronym().toUpperCase().contains(s.toUpperCase())) {
                cityListSearch.add(cityBean);
            }
        }
        cityAdapter.setDatas(cityListSearch);
        cityAdapter.notifyDataSetChanged();
    }

    private void chooseCity(CityBean item) {
        // The event goes out under the "news" tag with the chosen bean, so listeners on that tag
        // get the new city before this screen finishes.
        RxEvent.getInstance().postEvent("news", new Event(Event.Type.CHANGE_CITY, item));
        finish();
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_news_city_list;
    }
}
