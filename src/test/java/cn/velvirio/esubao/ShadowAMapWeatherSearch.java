package cn.velvirio.esubao;

import com.amap.api.services.weather.WeatherSearch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's AMap weather service: there is none here, so a search stops at the SDK (no outside
 * host is contacted) and waits; a run answers it through the listener the app gave, as the SDK
 * would on a device.
 */
@Implements(WeatherSearch.class)
public class ShadowAMapWeatherSearch {
    /** Searches the app started, oldest first. */
    public static final List<ShadowAMapWeatherSearch> SEARCHES = new ArrayList<>();

    @RealObject
    private WeatherSearch real;
    public WeatherSearch.OnWeatherSearchListener listener;

    @Implementation
    protected void setOnWeatherSearchListener(WeatherSearch.OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void searchWeatherAsyn() {
        SEARCHES.add(this);
    }

    public String city() {
        return real.getQuery().getCity();
    }

    public int type() {
        return real.getQuery().getType();
    }
}
