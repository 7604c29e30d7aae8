/*
 * Shows one news tab as a pull-to-refresh, paged list with a single header view whose content
 * depends on the tab's NewsType: a city header with weather, visit count and a city picker, an
 * earthquake summary, an accident summary, or nothing. initData builds the header first, then
 * refreshListData resets pageNum to 1 and fetches the first page. Load-more fetches the next page
 * with the same pageNum, which advances only after a non-empty page arrives. The header container
 * starts hidden and is shown by later responses. The city tab also listens on the "news" event
 * channel, where a location change can lead to a city switch that is saved before the list,
 * weather and visit count are reloaded.
 */
package cn.velvirio.esubao.viewBase.newsListFragmetn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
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
import cn.velvirio.esubao.ddshare.DDShareAndLoginUtils;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.H5EarthquakeActivity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.net.RxRetrofitWrapper;
import cn.velvirio.esubao.viewBase.BaseFragment;
import cn.velvirio.esubao.viewBiz.news.adapter.NewsMultiImageDelegate;
import cn.velvirio.esubao.viewBiz.news.adapter.NewsSingleAndNoneImageDelegate;
import cn.velvirio.esubao.viewBiz.news.earthquake.AccidentCountAdapter;
import cn.velvirio.esubao.viewBiz.news.earthquake.EarthquakeAreaAdapter;
import cn.velvirio.esubao.viewBiz.news.earthquake.EarthquakeAreaData;
import cn.velvirio.esubao.viewBiz.news.earthquake.EarthquakeYearAdapter;
import cn.velvirio.esubao.viewBiz.news.earthquake.EarthquakeYearData;
import cn.velvirio.esubao.weights.CustomDialog;
import cn.velvirio.esubao.wxapi.WxShareAndLoginUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.flyco.dialog.listener.OnBtnClickL;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.youth.banner.Banner;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.DateUtils;

public class HomeNewsListFragment extends BaseFragment implements WeatherSearch.OnWeatherSearchListener {
    private static final String TAG = HomeNewsListFragment.class.getSimpleName();
    /**
     * NewsType id that marks the city tab. It selects the city header, sends areaCode instead of
     * classifyKey in the list query, and is the only tab for which receiveEvent does anything.
     */
    private static final int CITY_NEWS = 0;

    private RecyclerView rvPost;
    private SmartRefreshLayout refreshLayout;
    private MultiItemTypeAdapter<NewsBean> multiNewsAdapter;
    /**
     * Outermost of three nested adapters: multiNewsAdapter renders the rows, a header wrapper adds
     * flContainer above them, and this wrapper adds the empty view. It is set on the RecyclerView,
     * so data changes are announced through it.
     */
    private EmptyWrapper emptyWrapper;
    /**
     * Backing list shared with multiNewsAdapter. getHomeNewsList clears and appends to it in place
     * rather than replacing it, so the adapter keeps reading the same list object.
     */
    private List<NewsBean> mNewsBeanList = new ArrayList<>();
    /**
     * Cities offered by the city picker. getCityList and checkCityList replace it with the list
     * from the response, and gotoNewsCityListActivity passes it as an extra.
     */
    private List<CityBean> cityList = new ArrayList<>();
    private NewsType newsType;

    /**
     * The list's only header view. initHeaderInfo inflates at most one tab-specific layout into
     * it, so later lookups by view id search only that tab's header.
     */
    private FrameLayout flContainer;
    private TextView tvTempToday;
    private TextView tvTempTomorrow;
    private TextView tvViewTimes;
    private Button btnCurrentCity;


    /**
     * Share popup. showPopupWindow creates a new one on each call and assigns it here, and the
     * click listeners dismiss it through this field.
     */
    private PopupWindow mPopWindow;

    /**
     * Next page to request, starting at 1. refreshListData resets it, and getHomeNewsList
     * increments it only after a page with a non-zero total. Example: after pages 1 and 2 have
     * loaded it holds 3, so the next load-more asks for page 3.
     */
    private int pageNum = 1;
    private ConstraintLayout headerNews;


    /**
     * newsType is kept in the field and in the arguments, so an instance the system recreates from
     * its arguments reads it back in onCreate.
     */
    public static HomeNewsListFragment newInstance(NewsType newsType) {
        HomeNewsListFragment fragment = new HomeNewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("newsType", newsType);
        fragment.setArguments(args);
        fragment.setNewsType(newsType);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsType = (NewsType) getArguments().getSerializable("newsType");
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_refrsh_list;
    }

    @Override
    protected void initView() {
        // Without a root view none of the list widgets can be found, so the whole setup is
        // skipped.
        if (getView() == null) {
            return;
        }
        // The header container is built in code, full width and content height, so initHeaderInfo
        // can inflate a tab-specific layout into it later. It exists before the wrapper below is
        // created.
        flContainer = new FrameLayout(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flContainer.setLayoutParams(layoutParams);
        rvPost = getView().findViewById(R.id.recycler_view);
        refreshLayout = getView().findViewById(R.id.smart_refresh_layout);

        // Rows are rendered through the two item delegates registered below. Both get
        // showTopNews(true), so the setting is the same whichever delegate a row uses.
        multiNewsAdapter = new MultiItemTypeAdapter<>(mContext, mNewsBeanList);
        NewsSingleAndNoneImageDelegate singleDelegate = new NewsSingleAndNoneImageDelegate();
        NewsMultiImageDelegate multiDelegate = new NewsMultiImageDelegate();

        singleDelegate.showTopNews(true);
        multiDelegate.showTopNews(true);
        multiNewsAdapter.addItemViewDelegate(singleDelegate);
        multiNewsAdapter.addItemViewDelegate(multiDelegate);

        //头布局
        HeaderAndFooterWrapper headerAdapter = new HeaderAndFooterWrapper<>(multiNewsAdapter);
        headerAdapter.addHeaderView(flContainer);

        // The empty view wraps the header wrapper, not the other way round, so it is the adapter
        // handed to the RecyclerView and the one notified after list changes.
        emptyWrapper = new EmptyWrapper<>(headerAdapter);
        emptyWrapper.setEmptyView(R.layout.default_blank_list);

        rvPost.setLayoutManager(new LinearLayoutManager(mContext));
        rvPost.setAdapter(emptyWrapper);
        rvPost.setNestedScrollingEnabled(true);
        multiNewsAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            //position 含头部，需减 1
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Example: the first news row is at adapter position 1, behind the header, and
                // maps to index 0 of the data list.
                gotoHomeNewsDetail(multiNewsAdapter.getDatas().get(position - 1));

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        refreshLayout.setEnableLoadMore(true);
        // With a trigger rate of 0.3, pulling about 0.3 of the header height is enough to start a
        // refresh.
        refreshLayout.setHeaderTriggerRate(0.3f);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh restarts from page 1. Load-more below calls getHomeNewsList directly,
                // so it continues from the current pageNum instead.
                refreshListData();
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                getHomeNewsList();
            }
        });
    }

    private void gotoNewsCityListActivity() {
        Intent intent = new Intent(getActivity(), NewsCityListActivity.class);

        // The cast is needed because the extra takes an ArrayList. The picker result comes back
        // under request code 2001.
        intent.putParcelableArrayListExtra("newsCityList", (ArrayList<? extends Parcelable>) cityList);
        intent.putExtra("newsCity", newsType.getClassifyName());
        startActivityForResult(intent, 2001);
    }


    @Override
    protected void initData() {
        // A fragment without a NewsType loads nothing, so no header and no requests.
        if (newsType == null) {
            return;
        }
        // The header is built before the first request. On disaster tabs the summary responses
        // write into adapters that initEarthquakeHeader or initAccidentHeader create.
        initHeaderInfo();
        refreshListData();
        if (newsType.getId() == CITY_NEWS) {
            // Only the city tab fetches the city list. Its arrival enables the city button.
            getCityList();
            Log.e(TAG, "initData: cityName= " + newsType.getClassifyName() + "；cityCode = " + newsType.getClassifyKey());
        } else {
            Log.e(TAG, "initData: ClassifyName= " + newsType.getClassifyName() + "；ClassifyName = " + newsType.getClassifyName());
        }
    }

    private void saveData(CityBean cityBean) {
        if (getActivity() == null) {
            return;
        }
        // The chosen city is stored in a private preferences file named after the package.
        // newsType is then rewritten so that later requests use the new area code as the classify
        // key and the new name for weather.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString("CURRENT_CITY_NAME", cityBean.getAreaName());
        editor.putString("CURRENT_CITY_AREA_CODE", cityBean.getAreaCode());
        editor.apply();
        newsType.setClassifyKey(cityBean.getAreaCode());
        newsType.setClassifyName(cityBean.getAreaName());
        if (btnCurrentCity != null) {
            btnCurrentCity.setText(cityBean.getAreaName());
        }
    }

    public void refreshDataAndShowTop() {
        // autoRefresh plays the pull animation and then calls the same onRefresh listener as a
        // manual pull, which ends in refreshListData.
        refreshLayout.autoRefresh();
    }

    public void refreshListData() {
        Log.e(TAG, "refreshData: ");
        // pageNum is reset before the request, so the response replaces the rows instead of
        // appending to them.
        pageNum = 1;
        getHomeNewsList();
        // The two disaster tabs also reload their header summaries. Any other key loads only news.
        if (newsType.getClassifyKey().equals("natural_disasters")) {
            requestEarthquakeData();
        } else if (newsType.getClassifyKey().equals("accident_disasters")) {
            requestAccidentData();
        }
    }

    private void initHeaderInfo() {
        if (getActivity() == null) {
            return;
        }
        // The city id is checked before the classify keys. A tab that matches none of the three
        // keeps an empty header.
        if (newsType.getId() == CITY_NEWS) {
            Log.e(TAG, "initHeaderInfo:newsType.getId() == CITY_NEWS");
            View.inflate(mContext, R.layout.header_fragment_news_city, flContainer);
            tvTempToday = flContainer.findViewById(R.id.tv_temp_today);
            tvTempTomorrow = flContainer.findViewById(R.id.tv_temp_tomorrow);
            tvViewTimes = flContainer.findViewById(R.id.tv_num_visit);
            btnCurrentCity = flContainer.findViewById(R.id.btn_current_city);
            // The city button stays disabled until a city list response arrives in getCityList or
            // checkCityList, so the picker is not opened before cityList has been loaded.
            btnCurrentCity.setEnabled(false);
            btnCurrentCity.setText(newsType.getClassifyName());
            btnCurrentCity.setOnClickListener(v -> gotoNewsCityListActivity());
            getWeather(newsType.getClassifyName());
            getViewTimes(newsType.getClassifyKey());
        } else if (newsType.getClassifyKey().equals("natural_disasters")) {
            initEarthquakeHeader();
        } else if (newsType.getClassifyKey().equals("accident_disasters")) {
            initAccidentHeader();
        }
        // The header starts hidden. It is shown by the weather callbacks on the city tab, or by
        // the news response on the two disaster tabs.
        flContainer.setVisibility(View.GONE);
    }

    private void showPopupWindow() {
        // Builds a bottom share sheet for the earthquake topic page. Every share target uses
        // getEarthquakeShareUrl. The dim set at the end is undone by the dismiss listener,
        // whichever way the popup closes.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_circle_share, null);
        mPopWindow = new PopupWindow(contentView, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT, true);
        //设置PopupWindow的View
        mPopWindow.setContentView(contentView);

        TextView tvWechat = contentView.findViewById(R.id.tv_wechat);
        TextView tvMoments = contentView.findViewById(R.id.tv_moments);
        TextView tvDingtalk = contentView.findViewById(R.id.tv_dingtalk);
        TextView tvCancel = contentView.findViewById(R.id.pop_cancel);

        tvWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launcher icon is decoded on each tap and passed as the share thumbnail.
                Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
                WxShareAndLoginUtils.WxUrlShare(mContext, getEarthquakeShareUrl(), "地震专题", " ", bmp, WxShareAndLoginUtils.WECHAT_FRIEND);
                mPopWindow.dismiss();
            }
        });

        tvMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
                WxShareAndLoginUtils.WxUrlShare(mContext, getEarthquakeShareUrl(), "", "", bmp, WxShareAndLoginUtils.WECHAT_MOMENT);
                mPopWindow.dismiss();
            }
        });

        tvDingtalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DDShareAndLoginUtils.shareWebPage(mContext, getEarthquakeShareUrl(), "", "", null);
                mPopWindow.dismiss();
            }
        });

        tvCancel.setOnClickListener(v -> mPopWindow.dismiss());
        // Закрываем окно если touch вышел за пределы popup
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        // The alpha reset sits in the dismiss listener, so it runs whether the popup closes
        // through a share target, cancel, or an outside touch.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //when upDate popup view ,this method make background normal
                setBackgroundAlpha(1f);//设置屏幕透明度
            }
        });
        //загружаем основной View для отображения всплывающего окна на Activity
        View mView = getActivity().getWindow().getDecorView();
        //Показываем всплывающее окно в низу Activity
        mPopWindow.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
        //затенение экрана с помощью alpha
        setBackgroundAlpha(0.7f);//设置屏幕透明度
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        // Only the window alpha differs between calls: 0.7 while the share popup is open and 1
        // after it closes. The dim-behind flag is set again each time.
        mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = bgAlpha;
        mContext.getWindow().setAttributes(lp);
    }

    /**
     * Accident header state. It is assigned only in initAccidentHeader and filled by
     * handleAccidentData, so it stays null on every other tab.
     */
    AccidentBannerAdapter bannerAdapter;
    Banner<AccidentDetail, AccidentBannerAdapter> banner;
    RecyclerView rvAccidentCount;
    AccidentCountAdapter accidentCountAdapter;
    List<AccidentCountBean> accidentCountList;

    private void initAccidentHeader() {
        // Inflates the accident header: an event banner and a four-column count grid. The inner
        // block is hidden until requestAccidentData completes, and tapping the block or a count
        // opens the accident topic page.
        View.inflate(mContext, R.layout.header_fragment_news_accident, flContainer);
        ConstraintLayout headerAccident = flContainer.findViewById(R.id.cl_header_news_accident);


        banner = flContainer.findViewById(R.id.accident_banner);
        List<AccidentDetail> datas = new ArrayList<>();
        bannerAdapter = new AccidentBannerAdapter(datas);
        banner.setAdapter(bannerAdapter)
                .addBannerLifecycleObserver(this)//添加生命周期观察者
                .setUserInputEnabled(false)
                .setOnBannerListener((data, position) -> {
                    AccidentDetail detail = (AccidentDetail) data;
                    // Each banner item opens its own event detail page. The token is added only
                    // for a logged-in user.
                    String url = Const.Url.BASE + "/module/event/#/detail-single/" + detail.getId() + "?isH5shell=true";
                    if (DataModel.isLogged()) {
                        url += "&token=" + DataModel.getToken();
                    }
                    Log.e(TAG, "earthquake: url = " + url);
                    Intent intent = new Intent(mContext, H5Activity.class);
                    intent.putExtra(WebUtils.EXTRA_URL, url);
                    startActivity(intent);
                    Log.e(TAG, "position：" + detail.getEventTitle());
                });

        headerAccident.setVisibility(View.GONE);


        flContainer.findViewById(R.id.cl_header_news_accident).setOnClickListener(v -> gotoAccidentSub());
        flContainer.findViewById(R.id.tv_data_desc).setOnClickListener(v -> showDataDescDialog());


        accidentCountList = new ArrayList<>();
        accidentCountAdapter = new AccidentCountAdapter(mContext, accidentCountList);
        accidentCountAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                gotoAccidentSub();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        rvAccidentCount = flContainer.findViewById(R.id.rv_accident_count);
        // Four columns with vertical scrolling turned off, so the grid lays out fully inside the
        // outer list instead of scrolling on its own.
        rvAccidentCount.setLayoutManager(new GridLayoutManager(mContext, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rvAccidentCount.setAdapter(accidentCountAdapter);
    }

    private void requestAccidentData() {
        Map<String, String> dateParams = new HashMap<>();
        dateParams.put("date", "");
        // The count request and the latest-three list request run together. merge delivers each
        // response separately in arrival order, so handleAccidentData must tell them apart by
        // content. onComplete runs only after both finish. An error from either goes to onError,
        // and then the block stays hidden.
        Observable countObservable = RxRetrofitWrapper.getInstance(mContext).create(ApiServer.class).requestAccidentData(dateParams);

        Map<String, String> pageParams = new HashMap<>();
        pageParams.put("pageNum", "1");
        pageParams.put("pageSize", "3");
        Observable listObservable = RxRetrofitWrapper.getInstance(mContext).create(ApiServer.class).requestAccidentList(pageParams);

        Observable.merge(countObservable, listObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.e("NewsHeader", "onSubscribe: " + d.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleAccidentData(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("NewsHeader", "onError: ");
                    }

                    @Override
                    public void onComplete() {
                        // tv_update_time is looked up in flContainer, which holds only this tab's
                        // header, so it finds the accident header's own view.
                        TextView textView = flContainer.findViewById(R.id.tv_update_time);
                        String format = "截止 " + DateUtils.currTime_YMDHM();
                        textView.setText(format);

                        flContainer.findViewById(R.id.cl_header_news_accident).setVisibility(View.VISIBLE);
                        Log.e("NewsHeader", "onComplete: ");
                    }
                });
    }

    private void handleAccidentData(Object object) {
        Log.e(TAG, "handleAccidentData: " + object.toString());
        // Responses are told apart by a substring of their text: "pie" marks the count data and
        // "eventTitle" marks the event list. Anything else is ignored, and text containing both is
        // treated as counts. Each kind is parsed again from that text with Gson into a BaseList of
        // the matching type.
        if (object.toString().contains("pie")) {
            Type listType = new TypeToken<BaseList<AccidentCountBean>>() {
            }.getType();
            BaseList baseList = new Gson().fromJson(object.toString(), listType);
            List<AccidentCountBean> allCounts = baseList.getData().getList();
            // Keeps at most four counts, one grid row. Example: 6 items become the first 4, and 2
            // items stay 2. addAll copies them, so the subList view is not kept.
            List<AccidentCountBean> firstCounts = allCounts.subList(0, Math.min(allCounts.size(), 4));
            accidentCountList.clear();
            accidentCountList.addAll(firstCounts);
            accidentCountAdapter.notifyDataSetChanged();

        } else if (object.toString().contains("eventTitle")) {
            Type listType = new TypeToken<BaseList<AccidentDetail>>() {
            }.getType();
            BaseList baseList = new Gson().fromJson(object.toString(), listType);
            List<AccidentDetail> details = baseList.getData().getList();
            bannerAdapter.setDatas(details);
            bannerAdapter.notifyDataSetChanged();
        }
    }

    private void showDataDescDialog() {
        String content;
        // The text is chosen by classify key, with a fixed fallback for any other tab. The dialog
        // has one button and is 75% of the screen width. It also closes on an outside touch or
        // back.
        if (newsType.getClassifyKey().equals("natural_disasters")) {
            content = getResources().getString(R.string.news_earthquake_data_desc);
        } else if (newsType.getClassifyKey().equals("accident_disasters")) {
            content = getResources().getString(R.string.news_accident_data_desc);
        } else {
            content = "数据由大数据分析得出，示例公司提供技术支持。";
        }
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.widthScale(0.75f)
                .title("数据说明")
                .content(content)
                .btnNum(1)
                .btnText(getResources().getString(R.string.global_i_know))
                .btnTextColor(getResources().getColor(R.color.colorPrimary));
        customDialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                if (customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        });
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.show();
    }

    private void gotoAccidentSub() {
        Intent intent = new Intent(mContext, H5EarthquakeActivity.class);
        intent.putExtra(WebUtils.EXTRA_URL, getAccidentMainUrl());
        startActivity(intent);
    }

    private String getAccidentMainUrl() {
        // The token is added only for a logged-in user, and the coordinates only when a location
        // is stored. With both, the URL ends like &token=T&lat=30.1&lng=120.2 after the isH5Shell
        // flag.
        String url = Const.Url.BASE + "/module/event/#/index?isH5Shell=true";
        if (DataModel.isLogged()) {
            url += ("&token=" + DataModel.getToken());
        }

        if (DataModel.getLocation() != null) {
            url += ("&lat=" + DataModel.getLocation().getLatitude() + "&lng=" + DataModel.getLocation().getLongitude());
        }
        return url;
    }

    /**
     * Earthquake header state. It is assigned only in initEarthquakeHeader and filled by
     * handleEarthquakeData, so it stays null on every other tab.
     */
    RecyclerView rvEarthquakeEvent;
    RecyclerView rvEarthquakeData;
    EarthquakeAreaAdapter earthquakeAreaAdapter;
    List<EarthquakeAreaData> earthquakeAreaList;
    EarthquakeYearAdapter earthquakeYearAdapter;
    List<EarthquakeYearData> earthquakeYearList;

    private void initEarthquakeHeader() {
        // Inflates the earthquake header: a list of at most three recent events and a three-column
        // grid of yearly data. The block, the check button and the data area all open the
        // earthquake topic page, and the share button opens the popup.
        View.inflate(mContext, R.layout.header_fragment_news_earthquake2, flContainer);

        ConstraintLayout headerEarthquake = flContainer.findViewById(R.id.cl_header_news_earthquake);
        headerEarthquake.setVisibility(View.GONE);
        flContainer.findViewById(R.id.cl_header_news_earthquake).setOnClickListener(v -> gotoEarthquakeSub());
        flContainer.findViewById(R.id.btn_check_data).setOnClickListener(v -> gotoEarthquakeSub());
        flContainer.findViewById(R.id.ll_earthquake_data).setOnClickListener(v -> gotoEarthquakeSub());

        flContainer.findViewById(R.id.btn_share_data).setOnClickListener(v -> shareEarthquake());
        flContainer.findViewById(R.id.tv_earthquake_data_desc).setOnClickListener(v -> showDataDescDialog());

        earthquakeAreaList = new ArrayList<>();
        earthquakeAreaAdapter = new EarthquakeAreaAdapter(mContext, earthquakeAreaList);
        earthquakeAreaAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The token is added here without checking the login state, unlike the other
                // detail links in this class.
                String url = Const.Url.BASE + "/module/earthquake/#/earthquake-detail/" + earthquakeAreaAdapter.getDatas().get(position).getId() + "?token=" + DataModel.getToken() + "&isH5shell=true";
                Log.e(TAG, "earthquake: url = " + url);
                Intent intent = new Intent(mContext, H5Activity.class);
                intent.putExtra(WebUtils.EXTRA_URL, url);
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        rvEarthquakeEvent = flContainer.findViewById(R.id.rv_earthquake_event);
        // Vertical scrolling is turned off so the event list lays out fully inside the outer list.
        rvEarthquakeEvent.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rvEarthquakeEvent.setAdapter(earthquakeAreaAdapter);


        earthquakeYearList = new ArrayList<>();
        earthquakeYearAdapter = new EarthquakeYearAdapter(mContext, earthquakeYearList);
        earthquakeYearAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                gotoEarthquakeSub();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        rvEarthquakeData = flContainer.findViewById(R.id.rv_earthquake_data);
        rvEarthquakeData.setLayoutManager(new GridLayoutManager(mContext, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rvEarthquakeData.setAdapter(earthquakeYearAdapter);
    }

    private void requestEarthquakeData() {
        Map<String, String> dateParams = new HashMap<>();
        dateParams.put("date", "");
        Observable yearObservable = RxRetrofitWrapper.getInstance(mContext).create(ApiServer.class).requestEarthquakeYearData(dateParams);

        JSONObject json = new JSONObject();
        try {
            // The area query sends strLevel "1" in a JSON body, with page 1 of size 3 as separate
            // parameters. It is merged with the yearly request in the same way as the accident
            // requests.
            json.put("strLevel", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType jsonType = MediaType.parse("application/json");
        // When the media type names no charset, RequestBody.create encodes the text as UTF-8.
        RequestBody body = RequestBody.create(jsonType, json.toString());
        Map<String, String> pageParams = new HashMap<>();
        pageParams.put("pageNum", "1");
        pageParams.put("pageSize", "3");
        Observable areaObservable = RxRetrofitWrapper.getInstance(mContext).create(ApiServer.class).requestEarthquakeAreaData(body, pageParams);
        Observable.merge(areaObservable, yearObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.e("NewsHeader", "onSubscribe: " + d.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleEarthquakeData(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("NewsHeader", "onError: ");
                    }

                    @Override
                    public void onComplete() {
                        TextView textView = flContainer.findViewById(R.id.tv_update_time);
                        String format = "截止 " + DateUtils.currTime_YMDHM();
                        textView.setText(format);

                        // The earthquake block is shown only after both merged requests have
                        // completed. If either fails, onError ends the stream and the block stays
                        // hidden.
                        flContainer.findViewById(R.id.cl_header_news_earthquake).setVisibility(View.VISIBLE);
                        Log.e("NewsHeader", "onComplete: ");
                    }
                });
    }

    private void handleEarthquakeData(Object object) {
        // Merged responses are told apart by substring: "rowNum" marks the yearly data, which is
        // shown in full, and "areaCode" marks the event list, which is trimmed. Text that matches
        // neither is ignored.
        if (object.toString().contains("rowNum")) {
            Type listType = new TypeToken<BaseList<EarthquakeYearData>>() {
            }.getType();
            BaseList baseList = new Gson().fromJson(object.toString(), listType);
            List<EarthquakeYearData> recentData = baseList.getData().getList();
            earthquakeYearList.clear();
            earthquakeYearList.addAll(recentData);
            earthquakeYearAdapter.notifyDataSetChanged();

        } else if (object.toString().contains("areaCode")) {
            Type listType = new TypeToken<BaseList<EarthquakeAreaData>>() {
            }.getType();
            BaseList baseList = new Gson().fromJson(object.toString(), listType);
            List<EarthquakeAreaData> allAreas = baseList.getData().getList();
            // At most three events are kept. Example: 5 events become the first 3, and 2 stay 2.
            List<EarthquakeAreaData> firstAreas = allAreas.subList(0, Math.min(allAreas.size(), 3));
            earthquakeAreaList.clear();
            earthquakeAreaList.addAll(firstAreas);
            earthquakeAreaAdapter.notifyDataSetChanged();
        }
    }

    private String getEarthquakeMainUrl() {
        String url = Const.Url.BASE + "/module/earthquake/#/earthquake-subject?isH5Shell=true";
        if (DataModel.isLogged()) {
            url += ("&token=" + DataModel.getToken());
        }

        if (DataModel.getLocation() != null) {
            url += ("&lat=" + DataModel.getLocation().getLatitude() + "&lng=" + DataModel.getLocation().getLongitude());
        }
        return url;
    }

    /**
     * Same page as getEarthquakeMainUrl, but with no token added. This is the URL handed to the
     * share targets.
     */
    private String getEarthquakeShareUrl() {
        String url = Const.Url.BASE + "/module/earthquake/#/earthquake-subject?isH5Shell=true";
        if (DataModel.getLocation() != null) {
            url += ("&lat=" + DataModel.getLocation().getLatitude() + "&lng=" + DataModel.getLocation().getLongitude());
        }
        return url;
    }

    private void gotoEarthquakeSub() {
        Intent intent = new Intent(mContext, H5EarthquakeActivity.class);
        intent.putExtra(WebUtils.EXTRA_URL, getEarthquakeMainUrl());
        startActivity(intent);
    }

    private void shareEarthquake() {
        showPopupWindow();
    }

    /**
     * Requests page pageNum with 10 rows, filtered by areaCode on the city tab and by classifyKey
     * on the others. The callback stops both spinners and merges the page into mNewsBeanList.
     */
    private void getHomeNewsList() {
        Log.e(TAG, "getHomeNewsList: " + newsType);
        if (newsType == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        // Example: the first request after a refresh sends pageNum 1 and pageSize 10. Once that
        // page has loaded, load-more sends pageNum 2.
        map.put("pageNum", pageNum + "");
        map.put("pageSize", "10");

        if (newsType.getId() == CITY_NEWS) {
            map.put("areaCode", newsType.getClassifyKey());

        } else {
            map.put("classifyKey", newsType.getClassifyKey());
        }


        RetrofitWrapper.getInstance(mContext).create(ApiServer.class).getHomeNewsList(map).enqueue(new Callback<BaseBean<HomeNewsList>>() {
            @Override
            public void onResponse(Call<BaseBean<HomeNewsList>> call, Response<BaseBean<HomeNewsList>> response) {
                // Disaster tabs show the header on any news response, even an empty one. The
                // summary blocks inside it stay hidden until their own requests complete.
                if (newsType.getClassifyKey().equals("natural_disasters") || newsType.getClassifyKey().equals("accident_disasters")) {
                    flContainer.setVisibility(View.VISIBLE);
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // A null body, null data or a total of 0 posts no LOAD_FINISH; only onFailure and a
                // non-empty page post it. A first page with a total of 0 empties the list.
                if (response.body() != null && response.body().getData() != null && response.body().getData().getTotal() != 0) {
                    if (!response.body().getData().isHasNextPage()) {
                        // When the server reports no next page, load-more switches to its
                        // no-more-data state. The rows of this last page are still appended below.
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    }
                    // On page 1 the old rows are cleared before the new ones are appended, so a
                    // refresh replaces the list. Later pages only append.
                    if (pageNum == 1) {
                        mNewsBeanList.clear();
                        emptyWrapper.notifyDataSetChanged();
                    }
                    mNewsBeanList.addAll(response.body().getData().getList());
                    emptyWrapper.notifyDataSetChanged();
                    // pageNum advances only here. An empty or failed response leaves it unchanged,
                    // so the next load-more asks for the same page again.
                    pageNum++;
                    RxEvent.getInstance().postEvent("news", new Event(Event.Type.LOAD_FINISH, null));
                } else {
                    if (pageNum == 1 && response.body() != null && response.body().getData() != null) {
                        mNewsBeanList.clear();
                        emptyWrapper.notifyDataSetChanged();
                    }
                    Log.e(TAG, "onResponse:没有数据 :" + newsType.getClassifyName());
                }
            }

            @Override
            public void onFailure(Call<BaseBean<HomeNewsList>> call, Throwable t) {
                // A failure still posts LOAD_FINISH and stops both spinners, so the list does not
                // keep showing a loading state.
                RxEvent.getInstance().postEvent("news", new Event(Event.Type.LOAD_FINISH, null));
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    private NewsType getNewsType() {
        return newsType;
    }

    private void setNewsType(NewsType newsType) {
        this.newsType = newsType;
    }

    private void gotoHomeNewsDetail(NewsBean newsBean) {
        if (newsBean == null) {
            return;
        }
        // The path uses the tab's classify key. On the city tab that is the area code written by
        // saveData. The token is added only for a logged-in user.
        String url = Const.Url.BASE + "/detail/" + newsType.getClassifyKey() + "/" + newsBean.getId() + "?isH5Shell=true";
        if (DataModel.isLogged()) {
            url = url + ("&token=" + DataModel.getToken());
        }

        Intent intent = new Intent(mContext, H5Activity.class);
        intent.putExtra("activityFlag", "newsDetail");
        intent.putExtra("circleId", "" + newsBean.getId());
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    private void getViewTimes(String areaCode) {
        Map<String, String> map = new HashMap<>();
        map.put("areaCode", areaCode);

        // Only a body with code 0 updates the visit text. A failure or any other code leaves the
        // previous text as it is.
        RetrofitWrapper.getInstance(mContext).create(ApiServer.class).getCityViewTimes(map).enqueue(new Callback<BaseBean<Long>>() {
            @Override
            public void onResponse(Call<BaseBean<Long>> call, Response<BaseBean<Long>> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        Long viewTimes = response.body().getData();
                        // Below 10000 the raw count is shown. From 10000 on it is shown in units
                        // of ten thousand with one decimal. Example: 12345 becomes 1.2 before the
                        // suffix.
                        if (viewTimes < 10000) {
                            tvViewTimes.setText(viewTimes + "人留下了足迹");
                        } else {
                            tvViewTimes.setText(String.format("%.1f", viewTimes / 10000.0) + "万人留下了足迹");
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseBean<Long>> call, Throwable t) {

            }
        });
    }


    private void getWeather(String cityName) {
        // Starts two independent searches for the same city name. Each answers through one of the
        // listener methods below, in whichever order they finish.
        searchLiveWeather(cityName);
        searchForecastWeather(cityName);
        Log.e(TAG, "getWeather");
    }


    private void searchLiveWeather(String cityName) {
        Log.e(TAG, "searchLiveWeather");
        // A new WeatherSearch is made for each query with this fragment as its listener, so the
        // live result and the forecast result arrive through separate callbacks.
        WeatherSearchQuery mQuery = new WeatherSearchQuery(cityName, WeatherSearchQuery.WEATHER_TYPE_LIVE);
        WeatherSearch mWeatherSearch = new WeatherSearch(getActivity());
        mWeatherSearch.setOnWeatherSearchListener(this);
        mWeatherSearch.setQuery(mQuery);
        mWeatherSearch.searchWeatherAsyn(); //异步搜索
    }

    private void searchForecastWeather(String cityName) {
        Log.e(TAG, "searchForecastWeather");
        WeatherSearchQuery mQuery = new WeatherSearchQuery(cityName, WeatherSearchQuery.WEATHER_TYPE_FORECAST);
        WeatherSearch mWeatherSearch = new WeatherSearch(getActivity());
        mWeatherSearch.setOnWeatherSearchListener(this);
        mWeatherSearch.setQuery(mQuery);
        mWeatherSearch.searchWeatherAsyn(); //异步搜索
    }


    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult localWeatherLiveResult, int i) {
        // Only result code CODE_AMAP_SUCCESS updates the header; any other code is ignored.
        if (i == AMapException.CODE_AMAP_SUCCESS) {
            if (localWeatherLiveResult != null && localWeatherLiveResult.getLiveResult() != null) {
                LocalWeatherLive localWeatherLive = localWeatherLiveResult.getLiveResult();
                // The result can arrive after the view has been destroyed. In that case no view is
                // touched.
                if (getView() == null) {
                    return;
                }
                Log.e(TAG, "onWeatherLiveSearched");
                // Today's text is the weather description, two spaces, then the temperature with
                // ℃. The longer report string built below is only logged.
                tvTempToday.setText(localWeatherLive.getWeather() + "  " + localWeatherLive.getTemperature() + "℃");
                flContainer.setVisibility(View.VISIBLE);
                String reportstring =
                        localWeatherLive.getReportTime()
                                + "发布"
                                + localWeatherLive.getWeather()
                                + localWeatherLive.getTemperature()
                                + "°"
                                + localWeatherLive.getWindDirection()
                                + "风"
                                + localWeatherLive.getWindPower()
                                + "级"
                                + "湿度"
                                + localWeatherLive.getHumidity()
                                + "%";

                Log.e("AmapErr", reportstring);
            }
        }
    }

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {
        if (i == AMapException.CODE_AMAP_SUCCESS) {
            Log.e(TAG, "onWeatherForecastSearched");
            if (localWeatherForecastResult != null && localWeatherForecastResult.getForecastResult() != null
                    && localWeatherForecastResult.getForecastResult().getWeatherForecast() != null
                    && localWeatherForecastResult.getForecastResult().getWeatherForecast().size() > 0
            ) {
                // The forecast starts with today, so tomorrow is the second entry; without one no
                // forecast is shown.
                List<LocalDayWeatherForecast> days = localWeatherForecastResult.getForecastResult().getWeatherForecast();
                String tomorrowTemp = "";
                if (days.size() > 1) {
                    LocalDayWeatherForecast tomorrow = days.get(1);
                    // %-3s left-aligns the day value and %3s right-aligns the night value, each in
                    // at least three characters. Example: day 5 and night 18 give "5℃ /18℃".
                    tomorrowTemp = String.format("%-3s/%3s", tomorrow.getDayTemp() + "℃", tomorrow.getNightTemp() + "℃");
                    tomorrowTemp = "明天" + tomorrowTemp;
                    tomorrow.getDate();
                }
                // With a single forecast day, the tomorrow text is set to empty, but the header is
                // still shown.
                tvTempTomorrow.setText(tomorrowTemp);
                flContainer.setVisibility(View.VISIBLE);

            }


        }
    }

    private void checkCityList(AMapLocation aMapLocation) {
        HashMap<String, String> map = new HashMap<>();
        // Fetches the city list again, then looks for the located city by area name. If it matches
        // a city other than the current one, CHANGE_CITY is posted on "news", and receiveEvent
        // handles it by switching city.
        RetrofitWrapper.getInstance(getActivity()).create(ApiServer.class).getCityList(map).enqueue(new Callback<BaseList<CityBean>>() {
            @Override
            public void onResponse(Call<BaseList<CityBean>> call, Response<BaseList<CityBean>> response) {
                if (response.body() != null && response.body().getData() != null && getActivity() != null) {
                    cityList.clear();
                    cityList = response.body().getData().getList();
                    btnCurrentCity.setEnabled(true);
                    // The located city name is compared without its final character. Example: a
                    // six-character name is matched against area names by its first five
                    // characters.
                    String locationCityName = aMapLocation.getCity().substring(0, aMapLocation.getCity().length() - 1);
                    Log.e(TAG, "onResponse: locationCityName = " + locationCityName + "currentCityName = " + newsType.getClassifyName());
                    for (CityBean city : cityList) {
                        if (locationCityName.equals(city.getAreaName())) {
                            if (!locationCityName.equals(newsType.getClassifyName())) {
                                Event data = new Event(Event.Type.CHANGE_CITY, city);
                                RxEvent.getInstance().postEvent("news", data);
                            }
                            // The loop stops at the first name match, whether or not an event was
                            // posted.
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseList<CityBean>> call, Throwable t) {
                Log.e(TAG, "onFailure: " + call.request().toString());
            }
        });
    }


    private void getCityList() {
        HashMap<String, String> map = new HashMap<>();
        // Loads the cities for the picker and enables the city button once they arrive. On failure
        // a network toast is shown, but only while the fragment is still attached.
        RetrofitWrapper.getInstance(getActivity()).create(ApiServer.class).getCityList(map).enqueue(new Callback<BaseList<CityBean>>() {
            @Override
            public void onResponse(Call<BaseList<CityBean>> call, Response<BaseList<CityBean>> response) {
                if (response.body() != null && response.body().getData() != null && getActivity() != null) {
                    cityList.clear();
                    cityList = response.body().getData().getList();
                    Log.e(TAG, "onResponse:cityList =  " + cityList.toString());
                    btnCurrentCity.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<BaseList<CityBean>> call, Throwable t) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected String registerEvent() {
        // Returns "news", the same channel that getHomeNewsList and checkCityList post to. This
        // fragment therefore also receives its own LOAD_FINISH and CHANGE_CITY events.
        return "news";
    }


    @Override
    protected void receiveEvent(Object data) {
        // Only the city tab reacts here. Every other tab
        // ignores all "news" events. LOAD_FINISH, posted by getHomeNewsList, also arrives here and
        // matches neither branch.
        if (newsType.getId() != CITY_NEWS) {
            return;
        }
        Event event = (Event) data;
        // CHANGE_LOCATION carries an AMapLocation and leads to checkCityList. That may post
        // CHANGE_CITY, which comes back here through the branch below.
        if (event.type.equals(Event.Type.CHANGE_LOCATION)) {
            checkCityList((AMapLocation) event.object);
        } else if (event.type.equals(Event.Type.CHANGE_CITY)) {
            if (event.object != null && newsType.getId() == CITY_NEWS) {
                // The city is saved first, so refreshListData, getWeather and getViewTimes all
                // read the new name and area code from newsType.
                saveData((CityBean) event.object);
                refreshListData();
                getWeather(newsType.getClassifyName());
                getViewTimes(newsType.getClassifyKey());
            }
        }
    }
}
