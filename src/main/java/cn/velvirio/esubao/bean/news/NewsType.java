/*
 * A news category. The three-argument constructor builds categories in code. The setters on name
 * and key let the id-0 city category be pointed at another city by changing its area code and
 * name.
 */
package cn.velvirio.esubao.bean.news;

import java.io.Serializable;

/**
 * 新闻分类；id 为 0 的是城市分类，这时 classifyKey 为地区编码
 */
public class NewsType implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String classifyName;
    private String classifyKey;
    /** 图标路径（相对服务器根地址） */
    private String icon;

    public NewsType() {
    }

    public NewsType(int id, String classifyName, String classifyKey) {
        this.id = id;
        this.classifyName = classifyName;
        this.classifyKey = classifyKey;
    }

    public int getId() {
        return id;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }

    public String getClassifyKey() {
        return classifyKey;
    }

    public void setClassifyKey(String classifyKey) {
        this.classifyKey = classifyKey;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "NewsType{" +
                "id=" + id +
                ", classifyName='" + classifyName + '\'' +
                ", classifyKey='" + classifyKey + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
