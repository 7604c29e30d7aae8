/*
 * Getter-only holder for one count row; value and compare are kept as strings, so callers parse
 * them before doing any arithmetic.
 */
package cn.velvirio.esubao.viewBase.newsListFragmetn;

/**
 * 按类型统计的事故数（data/event/countEventByType 的列表项）
 */
public class AccidentCountBean {

    /** 类型名称 */
    private String name;
    /** 数量 */
    private String value;
    /** 与上月相比的变化，"-" 开头表示减少 */
    private String compare;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getCompare() {
        return compare;
    }
}
