/*
 * Both fields stay null unless filled by reflection, since the class has no setters and no
 * constructor that takes them.
 */
package cn.velvirio.esubao.viewBiz.news.earthquake;

/**
 * 地震年度统计的一行（data/earthquake/yearData 的列表项），行标题由位置决定
 */
public class EarthquakeYearData {

    /** 数量 */
    private String value;
    /** 与去年相比的变化，"-" 开头表示减少 */
    private String flag;

    public String getValue() {
        return value;
    }

    public String getFlag() {
        return flag;
    }
}
