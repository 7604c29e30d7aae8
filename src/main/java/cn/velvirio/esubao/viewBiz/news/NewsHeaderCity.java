/*
 * Binds the city header's views inside a fragment's view and opens the city picker from its
 * button. setHeader must run after the fragment's view exists. It stores the NewsType, disables
 * the button and starts getCityList, whose response fills cityList and enables the button again.
 * The click hands cityList and the current city name to NewsCityListActivity, started through the
 * fragment.
 */
package cn.velvirio.esubao.viewBiz.news;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseList;
import cn.velvirio.esubao.bean.base.CityBean;
import cn.velvirio.esubao.bean.news.NewsType;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBase.newsListFragmetn.NewsCityListActivity;

import com.tencent.ysdk.module.hades.HadesApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsHeaderCity {
    private TextView tvTempToday;
    private TextView tvTempTomorrow;
    private TextView tvViewTimes;
    private ConstraintLayout headerCity;
    private Button btnCurrentCity;
    private NewsType newsType;

    private List<CityBean> cityList = new ArrayList<>();

    public void setHeader(Fragment fragment,View header,NewsType newsType) {
        // Every view is found through fragment.getView(), so nothing is bound before that view
        // exists.
        if(fragment==null||fragment.getView()==null){
            return;
        }
        this.newsType = newsType;
        tvTempToday = fragment.getView().findViewById(R.id.tv_temp_today);
        tvTempTomorrow = fragment.getView().findViewById(R.id.tv_temp_tomorrow);
        tvViewTimes = fragment.getView().findViewById(R.id.tv_num_visit);
        btnCurrentCity =fragment.getView().findViewById(R.id.btn_current_city);
        btnCurrentCity.setEnabled(false);

        btnCurrentCity.setOnClickListener(v -> {
            gotoNewsCityListActivity(fragment);
        });
        getCityList();
    }

    private void getCityList() {

        HashMap<String, String> map = new HashMap<>();
        RetrofitWrapper.getInstance(HadesApi.getActivity())
                .create(ApiServer.class)
                .getCityList(map)
                .enqueue(new Callback<BaseList<CityBean>>() {
                    @Override
                    public void onResponse(Call<BaseList<CityBean>> call, Response<BaseList<CityBean>> response) {
                        // An empty body, or a null from HadesApi.getActivity(), leaves the button
                        // disabled.
                        if (response.body() == null || response.body().getData() == null || HadesApi.getActivity() == null) {
                            return;
                        }
                        cityList.clear();
                        cityList = response.body().getData().getList();
                        // Only from here can the picker open, with the list just received.
                        btnCurrentCity.setEnabled(true);

                    }

                    @Override
                    public void onFailure(Call<BaseList<CityBean>> call, Throwable t) {
                        if (HadesApi.getActivity() != null) {
                            Toast.makeText(HadesApi.getActivity(), "操作失败，请检查网络稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void gotoNewsCityListActivity(Fragment fragment) {

        Intent intent = new Intent(HadesApi.getActivity(), NewsCityListActivity.class);
        intent.putParcelableArrayListExtra("newsCityList", (ArrayList<? extends Parcelable>) cityList);
        intent.putExtra("newsCity", newsType.getClassifyName());
        // Starting through the fragment delivers the result tagged 2001 to that fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, 2001);
    }

}
