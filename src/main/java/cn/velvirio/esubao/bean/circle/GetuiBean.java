/*
 * Body of a Getui pass-through message; only content is read.
 */
package cn.velvirio.esubao.bean.circle;

/**
 * 个推透传消息
 */
public class GetuiBean {

    /** 通知栏显示的内容 */
    private String content;

    public String getContent() {
        return content;
    }
}
