/*
 * One entry in the function area of the Me page: an icon drawable resource id and a label, both
 * fixed at construction.
 */
package cn.velvirio.esubao.bean.user;

/**
 * "我的"页功能区的一项
 */
public class FunctionBean {

    private final int drawableId;
    private final String funName;

    public FunctionBean(int drawableResId, String name) {
        this.drawableId = drawableResId;
        this.funName = name;
    }

    public String getFunName() {
        return funName;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
