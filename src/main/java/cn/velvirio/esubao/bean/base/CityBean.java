/*
 * One city for a pinyin-indexed list. getTarget hands the city name to the index base class for
 * sorting and grouping, and Parcelable lets the city pass between Android components.
 */
package cn.velvirio.esubao.bean.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

/**
 * 城市（data/area/listArea），按城市名的拼音排序分组
 */
public class CityBean extends BaseIndexPinyinBean implements Parcelable {

    private String areaName;
    private String areaCode;
    /** 城市名拼音首字母缩写 */
    private String areaNameAcronym;

    public CityBean() {
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    protected CityBean(Parcel in) {
        areaName = in.readString();
        areaCode = in.readString();
        areaNameAcronym = in.readString();
    }

    public String getAreaName() {
        return areaName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaNameAcronym() {
        return areaNameAcronym;
    }

    @Override
    public String getTarget() {
        // Only areaName feeds the index. writeToParcel writes just the three fields of this class,
        // so nothing the base class holds survives a parcel.
        return areaName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(areaName);
        dest.writeString(areaCode);
        dest.writeString(areaNameAcronym);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CityBean> CREATOR = new Creator<CityBean>() {
        @Override
        public CityBean createFromParcel(Parcel in) {
            return new CityBean(in);
        }

        @Override
        public CityBean[] newArray(int size) {
            return new CityBean[size];
        }
    };
}
