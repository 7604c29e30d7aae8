/*
 * Shows a paged news list for one NewsType in a pull-to-refresh RecyclerView. For the city type
 * (id CITY_NEWS) it also fills a header with live weather, tomorrow's forecast and a visit count.
 * initView wires the adapter and refresh callbacks and requests the city list. initData and
 * refreshListData reset to page 1 and call getHomeNewsList, whose callback fills mNewsBeanList and
 * advances pageNum. City changes arrive as events on the "news" channel: a location event makes
 * checkCityList post CHANGE_CITY, and receiveEvent stores that city through saveData before
 * refreshing. newsType must be set before initView and initData run.
 */
package cn.velvirio.esubao.viewBiz.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.base.CityBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.news.HomeNewsList;
import cn.velvirio.esubao.bean.news.NewsBean;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.newsListFragmetn.HomeNewsListFragment;
import cn.velvirio.esubao.viewBase.newsListFragmetn.NewsCityListActivity;
import cn.velvirio.esubao.viewBiz.news.adapter.NewsMultiImageDelegate;
import cn.velvirio.esubao.viewBiz.news.adapter.NewsSingleAndNoneImageDelegate;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsCityFragment extends HomeNewsListFragment implements WeatherSearch.OnWeatherSearchListener {
    /**
     * NewsType id that marks the city list. It switches the list request from classifyKey to
     * areaCode and is the only type that shows the weather header and accepts city changes.
     */
    private static final int CITY_NEWS = 0;
    private static final String TAG = "HomeNewsListFragment";

    private SmartRefreshLayout refreshLayout;
    private RecyclerView rvPost;
    private MultiItemTypeAdapter<NewsBean> multiNewsAdapter;
    /**
     * Handed to the adapter in initView and afterwards only cleared or appended, never reassigned.
     */
    private List<NewsBean> mNewsBeanList = new ArrayList<>();
    private NewsType newsType;
    /**
     * Replaced by each getCityList or checkCityList response and passed to the city picker. It
     * starts empty, which is why the city button starts disabled.
     */
    private List<CityBean> cityList = new ArrayList<>();
    /**
     * Next page to request, counting from 1. refreshListData resets it to 1, and it is incremented
     * only after a page with data arrives, so an empty or failed response asks for the same page
     * on the next load-more.
     */
    private int pageNum = 1;

    private Button btnCurrentCity;
    private TextView tvTempToday;
    private TextView tvTempTomorrow;
    private TextView tvViewTimes;

    private ConstraintLayout headerCity;

    /**
     * The NewsType is set on the field directly and also stored in the arguments, from which a
     * fragment the system recreates reads it back in onCreate.
     */
    public static NewsCityFragment newInstance(NewsType newsType) {

        NewsCityFragment fragment = new NewsCityFragment();
        Bundle args = new Bundle();
        args.putSerializable("newsType", newsType);
        fragment.setArguments(args);
        fragment.setNewsType(newsType);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment has to be created
        // through newInstance.
        newsType = (NewsType) getArguments().getSerializable("newsType");
    }

    @Override
    protected void initView() {
        // Every lookup below goes through getView(), so nothing is wired before the view is
        // inflated.
        if (getView() == null) {
            return;
        }
        // The header starts hidden and is shown by the weather callbacks once a result arrives.
        headerCity.setVisibility(View.GONE);
        tvTempToday = getView().findViewById(R.id.tv_temp_today);
        tvTempTomorrow = getView().findViewById(R.id.tv_temp_tomorrow);
        tvViewTimes = getView().findViewById(R.id.tv_num_visit);
        btnCurrentCity = getView().findViewById(R.id.btn_current_city);
        // The button stays disabled until a city list has loaded, because the picker receives
        // cityList as its choices.
        btnCurrentCity.setEnabled(false);

        btnCurrentCity.setOnClickListener(v -> {
            gotoNewsCityListActivity();
        });

        rvPost = getView().findViewById(R.id.recycler_view);
        refreshLayout = getView().findViewById(R.id.smart_refresh_layout);

        multiNewsAdapter = new MultiItemTypeAdapter<>(mContext, mNewsBeanList);
        multiNewsAdapter.addItemViewDelegate(new NewsSingleAndNoneImageDelegate());
        multiNewsAdapter.addItemViewDelegate(new NewsMultiImageDelegate());

        rvPost.setLayoutManager(new LinearLayoutManager(mContext));
        rvPost.setAdapter(multiNewsAdapter);
        rvPost.setNestedScrollingEnabled(true);

        multiNewsAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The item is read from the adapter's current data by position, so the click
                // follows the list after refreshes and appends.
                gotoHomeNewsDetail(multiNewsAdapter.getDatas().get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });


        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setHeaderTriggerRate(0.3f);
        // Pull-to-refresh goes through refreshListData, which resets to page 1 and also reloads
        // the header.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshListData();
            }
        });
        // Load-more calls getHomeNewsList without resetting pageNum, so it fetches the page after
        // the last one received.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                getHomeNewsList();
            }
        });

        // The city list is requested for every type here, so the picker button can become enabled
        // whatever the NewsType is.
        getCityList();

    }

    private void gotoNewsCityListActivity() {

        Intent intent = new Intent(getActivity(), NewsCityListActivity.class);
        intent.putParcelableArrayListExtra("newsCityList", (ArrayList<? extends Parcelable>) cityList);
        intent.putExtra("newsCity", newsType.getClassifyName());
        // The picker gets the loaded cities and the current city name, and request code 2001 tags
        // its result.
        startActivityForResult(intent, 2001);
    }


    @Override
    protected void initData() {
        // Without a type there is nothing to request, so the list stays empty.
        if(newsType==null){
            return;
        }
        // For the city type the city list is requested again before the first page load.
        // refreshListData then fetches page 1 and, for this type only, the weather and visit
        // count.
        if (newsType.getId() == CITY_NEWS) {
            getCityList();
            Log.e(TAG, "initData: cityName= "+newsType.getClassifyName() +"；cityCode = "+newsType.getClassifyKey());
        } else {
            Log.e(TAG, "initData: ClassifyName= "+newsType.getClassifyName() +"；ClassifyName = "+newsType.getClassifyName());
        }

        refreshListData();
    }



    /**
     * Stores the chosen city in the package-named SharedPreferences under CURRENT_CITY_NAME and
     * CURRENT_CITY_AREA_CODE, then copies it into newsType. Its classifyKey becomes the areaCode
     * of later requests. Without an activity the method returns before both steps, and newsType
     * keeps the old city.
     */
    private void saveData(CityBean cityBean) {

        if (getActivity() == null) return;
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString("CURRENT_CITY_NAME", cityBean.getAreaName());
        editor.putString("CURRENT_CITY_AREA_CODE", cityBean.getAreaCode());
        editor.apply();
        // apply() writes in the background, but newsType is updated at once, so the refresh that
        // follows uses the new area code without waiting for the write.
        newsType.setClassifyKey(cityBean.getAreaCode());
        newsType.setClassifyName(cityBean.getAreaName());

    }


    @Override
    public void refreshDataAndShowTop() {

        // autoRefresh shows the refresh header and fires the OnRefreshListener set in initView,
        // which ends in refreshListData.
        refreshLayout.autoRefresh();
    }

    @Override
    public void refreshListData() {
        Log.e(TAG, "refreshData: ");
        // For the city type, classifyName is the city name that saveData last set.
        btnCurrentCity.setText(newsType.getClassifyName());
        pageNum = 1;
        getHomeNewsList();
        // The header requests are queued right after the list request. They run in parallel and
        // update their views independently.
        showCityInfo();
    }

    /**
     * Only the city type (CITY_NEWS) loads weather and visit count. Every other type keeps the
     * header hidden.
     */
    private void showCityInfo() {
        // Only the city type (CITY_NEWS) loads weather and visit count. Every other type keeps the
        // header hidden.
        if (getActivity() == null || newsType.getId() != CITY_NEWS) {
            headerCity.setVisibility(View.GONE);
            return;
        }
        getWeather(newsType.getClassifyName());
        getViewTimes(newsType.getClassifyKey());

    }


    private void getHomeNewsList() {
        Log.e(TAG, "getHomeNewsList: " + newsType);
        if(newsType==null){
            return;
        }
        // Requests pages of 10 items. The city type filters by areaCode and every other type by
        // classifyKey, and both values come from newsType.getClassifyKey().
        Map<String, String> map = new HashMap<>();
        map.put("pageNum", pageNum + "");
        map.put("pageSize", "10");
        if (newsType.getId() == CITY_NEWS) {
            map.put("areaCode", newsType.getClassifyKey());
        } else {
            map.put("classifyKey", newsType.getClassifyKey());
        }
        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .getHomeNewsList(map)
                .enqueue(new Callback<BaseBean<HomeNewsList>>() {
                    @Override
                    public void onResponse(Call<BaseBean<HomeNewsList>> call, Response<BaseBean<HomeNewsList>> response) {
                        // Both spinners are stopped first, so they stop even when the response is
                        // then dropped as empty.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // An empty body, missing data or a total of 0 leaves the list and pageNum
                        // unchanged, so the old items stay visible.
                        if (response.body() == null
                                || response.body().getData() == null
                                || response.body().getData().getTotal() == 0) {

                            Log.e(TAG, "onResponse:没有数据 :"+newsType.getClassifyName());
                            return;
                        }

                        // When the server reports no next page, further load-more is switched off,
                        // but this page is still appended below.
                        if (!response.body().getData().isHasNextPage()) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }


                        // Page 1 replaces the list and later pages append. For example, a refresh
                        // sets pageNum to 1, the response clears the list and adds 10 items, and
                        // pageNum becomes 2, so the next load-more asks for page 2 and appends it.
                        if (pageNum == 1) {
                            mNewsBeanList.clear();
                            multiNewsAdapter.notifyDataSetChanged();
                        }
                        mNewsBeanList.addAll(response.body().getData().getList());
                        multiNewsAdapter.notifyDataSetChanged();
                        pageNum++;

                    }

                    @Override
                    public void onFailure(Call<BaseBean<HomeNewsList>> call, Throwable t) {
                        // On failure only the spinners stop. pageNum is unchanged, so a retry asks
                        // for the same page.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }
                });
    }


    private NewsType getNewsType() {
        return newsType;
    }

    /**
     * newInstance uses this, and onCreate later replaces the value with the one read back from the
     * arguments.
     */
    private void setNewsType(NewsType newsType) {
        this.newsType = newsType;
    }


    private void gotoHomeNewsDetail(NewsBean newsBean) {
        if (newsBean == null) return;
        // The URL joins the base, the current classifyKey (the area code for the city type), the
        // news id and isH5Shell=true. A token parameter is added only for a logged-in user.
        String url = Const.Url.BASE + "/detail/" + newsType.getClassifyKey() + "/" + newsBean.getId() + "?isH5Shell=true";
        if (DataModel.isLogged()) {
            url += "&token=" + DataModel.getToken();
        }
        Intent intent = new Intent(mContext, H5Activity.class);
        intent.putExtra("activityFlag", "newsDetail");
        intent.putExtra("circleId", newsBean.getId() + "");
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);

    }

    private void getViewTimes(String areaCode) {
        // Asks for the visit count of one area code. The count is shown only when the response
        // code is 0.
        Map<String, String> map = new HashMap<>();
        map.put("areaCode", areaCode);
        RetrofitWrapper.getInstance(mContext)
                .create(ApiServer.class)
                .getCityViewTimes(map)
                .enqueue(new Callback<BaseBean<Long>>() {
                    @Override
                    public void onResponse(Call<BaseBean<Long>> call, Response<BaseBean<Long>> response) {

                        if (response.body() != null && response.body().getCode() == 0) {
                            Long viewTimes = response.body().getData();
                            // Counts below 10000 are shown as they are. Larger ones are shown in
                            // units of 万 with one decimal, so 12345 becomes 1.2万.
                            if (viewTimes < 10000) {
                                tvViewTimes.setText(viewTimes + "人留下了足迹");
                            } else {
                                tvViewTimes.setText(String.format("%.1f万人留下了足迹", viewTimes / 10000.0));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseBean<Long>> call, Throwable t) {
                        // A failed call only toasts, so tvViewTimes keeps its previous text.
                        if (mContext != null) Toast.makeText(mContext, "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Starts two independent weather searches for the same city name. Each reports to this
     * fragment, and either success makes the header visible.
     */
    private void getWeather(String currentCityName) {

        searchLiveWeather(currentCityName);
        searchForecastWeather(currentCityName);
    }

    private void searchLiveWeather(String cityName) {

        /*
         *	第一个参数表示所查城市的名称或者城市区域编码，第二个参数表示查询类型
         */
        WeatherSearchQuery mquery = new WeatherSearchQuery(cityName, WeatherSearchQuery.WEATHER_TYPE_LIVE);
        // The live-weather type's result arrives in onWeatherLiveSearched.
        WeatherSearch mweathersearch = new WeatherSearch(getActivity());
        // The fragment itself is the listener, so results come back to onWeatherLiveSearched.
        mweathersearch.setOnWeatherSearchListener(this);
        mweathersearch.setQuery(mquery);
        mweathersearch.searchWeatherAsyn(); //异步搜索
    }

    private void searchForecastWeather(String cityName) {

        /*
         *	第一个参数表示所查城市的名称或者城市区域编码，第二个参数表示查询类型
         */
        WeatherSearchQuery mquery = new WeatherSearchQuery(cityName, WeatherSearchQuery.WEATHER_TYPE_FORECAST);
        // The forecast type's result arrives in onWeatherForecastSearched.
        WeatherSearch mweathersearch = new WeatherSearch(getActivity());
        // Same listener as the live search. This query type's result arrives in
        // onWeatherForecastSearched.
        mweathersearch.setOnWeatherSearchListener(this);
        mweathersearch.setQuery(mquery);
        mweathersearch.searchWeatherAsyn(); //异步搜索

    }


    /*
     *  实况天气回调
     */
    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult localWeatherLiveResult, int rCode) {
        // Any code other than CODE_AMAP_SUCCESS is shown in the toast.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // A success code with no live data is reported with a toast that carries no code.
            if (localWeatherLiveResult != null && localWeatherLiveResult.getLiveResult() != null) {
                LocalWeatherLive weatherlive = localWeatherLiveResult.getLiveResult();

                // A result that arrives after the view is gone is dropped before any view is
                // touched.
                if (getView() == null) {
                    return;
                }
                // Today's line shows the weather text and the temperature in ℃.
                tvTempToday.setText(weatherlive.getWeather() + "  " + weatherlive.getTemperature() + "℃");
                headerCity.setVisibility(View.VISIBLE);
                Log.e("AmapErr", weatherlive.getReportTime() + "发布"
                        + weatherlive.getWeather() + weatherlive.getTemperature() + "°"
                        + weatherlive.getWindDirection() + "风" + weatherlive.getWindPower() + "级"
                        + "湿度" + weatherlive.getHumidity() + "%");

            } else {
                if (getActivity() != null) Toast.makeText(getActivity(), "获取天气信息失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getActivity() != null) Toast.makeText(getActivity(), "获取天气信息失败 ：" + rCode, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     *  预报天气回调
     */
    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (localWeatherForecastResult != null && localWeatherForecastResult.getForecastResult() != null
                    && localWeatherForecastResult.getForecastResult().getWeatherForecast() != null
                    && localWeatherForecastResult.getForecastResult().getWeatherForecast().size() > 0) {

                // The forecast starts with today, so the day shown with the 明天 label is the second
                // entry; without one no forecast is shown.
                List<LocalDayWeatherForecast> days = localWeatherForecastResult.getForecastResult().getWeatherForecast();
                // Stays empty when only one day came back, which clears tvTempTomorrow instead of
                // leaving older text.
                String tempFormat = "";
                if (days.size() > 1) {
                    LocalDayWeatherForecast tomorrowForecast = days.get(1);
                    tempFormat = "明天%-3s/%3s";

                    // %-3s pads the day value on the right and %3s pads the night value on the
                    // left to three characters. A day of 8 and a night of 5 give 明天8℃ / 5℃, and 28
                    // and 19 give 明天28℃/19℃.
                    tempFormat = String.format(tempFormat, tomorrowForecast.getDayTemp() + "℃", tomorrowForecast.getNightTemp() + "℃");
                }
                tvTempTomorrow.setText(tempFormat);
                headerCity.setVisibility(View.VISIBLE);
            } else {
                if (getActivity() != null) Toast.makeText(getActivity(), "获取天气信息失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getActivity() != null) Toast.makeText(getActivity(), "获取天气信息失败 ：" + rCode, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reloads the city list, then matches the located city against it. A match that differs from
     * the current city is posted as CHANGE_CITY and applied later by receiveEvent.
     */
    private void checkCityList(AMapLocation amapLocation) {

        HashMap<String, String> map = new HashMap<>();
        RetrofitWrapper.getInstance(getActivity())
                .create(ApiServer.class)
                .getCityList(map)
                .enqueue(new Callback<BaseList<CityBean>>() {
                    @Override
                    public void onResponse(Call<BaseList<CityBean>> call, Response<BaseList<CityBean>> response) {
                        if (response.body() == null || response.body().getData() == null || getActivity() == null) {

                            return;
                        }
                        cityList.clear();
                        cityList = response.body().getData().getList();

                        btnCurrentCity.setEnabled(true);
                        // The last character of the located city name is dropped before comparing,
                        // so 杭州市 becomes 杭州 to match the area names in the list.
                        String locationCityName = amapLocation.getCity().substring(0, amapLocation.getCity().length() - 1);
                        Log.e(TAG, "onResponse: locationCityName = " + locationCityName + "currentCityName = " + newsType.getClassifyName());
                        for (CityBean cityBean : cityList) {
                            // Only the first match is posted, and nothing is posted when the
                            // located city already is the current one, so an unchanged city
                            // triggers no refresh.
                            if (locationCityName.equals(cityBean.getAreaName()) && !locationCityName.equals(newsType.getClassifyName())) {
                                // The event goes to every receiver on the "news" channel, this
                                // fragment included.
                                RxEvent.getInstance().postEvent("news",new Event(Event.Type.CHANGE_CITY,cityBean));
                                return;
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseList<CityBean>> call, Throwable t) {

                        if (getActivity() != null) Toast.makeText(getActivity(), "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void getCityList() {

        HashMap<String, String> map = new HashMap<>();
        // Loads all cities with an empty parameter map. A missing body or a detached fragment
        // leaves the button disabled.
        RetrofitWrapper.getInstance(getActivity())
                .create(ApiServer.class)
                .getCityList(map)
                .enqueue(new Callback<BaseList<CityBean>>() {
                    @Override
                    public void onResponse(Call<BaseList<CityBean>> call, Response<BaseList<CityBean>> response) {
                        if (response.body() == null || response.body().getData() == null || getActivity() == null) {
                            return;
                        }
                        cityList.clear();
                        cityList = response.body().getData().getList();
                        Log.e(TAG, "onResponse:cityList =  " + cityList.toString());
                        // The picker can open only from here on, with the list just received.
                        btnCurrentCity.setEnabled(true);

                    }

                    @Override
                    public void onFailure(Call<BaseList<CityBean>> call, Throwable t) {
                        if (getActivity() != null) Toast.makeText(getActivity(), "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_refrsh_list;
    }

    @Override
    protected void receiveEvent(Object data) {
        // Events arrive on the channel named by registerEvent, and each payload is cast to Event.
        Event event = (Event) data;
        // A new location starts the city check, which may post CHANGE_CITY in turn.
        if(event.type.equals(Event.Type.CHANGE_LOCATION)){
            checkCityList((AMapLocation) event.object);
        }else if(event.type.equals(Event.Type.CHANGE_CITY)){
            // Only the fragment whose NewsType id is CITY_NEWS stores the city and reloads. Other
            // types and null payloads ignore the change.
            if(event.object==null||newsType.getId()!=CITY_NEWS){
                return;
            }
            // saveData runs first so that refreshListData reads the new city name and area code.
            saveData((CityBean) event.object);
            refreshListData();
        }
    }

    @Override
    protected String registerEvent() {
        // Matches the channel that checkCityList posts CHANGE_CITY to.
        return "news";
    }
}
