/*
 * A tab on the My Circles page: a display name and the type key sent with its request. Both fields
 * are final, and the class is Serializable.
 */
package cn.velvirio.esubao.bean.circle;

import java.io.Serializable;

/**
 * "我的圈子"页的标签：名称和请求时的 key
 */
public class TabBean implements Serializable {

    private final String name;
    /** "in" 我加入的，"manage" 我管理的 */
    private final String type;

    public TabBean(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
