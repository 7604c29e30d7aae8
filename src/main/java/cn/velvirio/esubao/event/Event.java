/*
 * Carries one message for the RxEvent bus: a Type tag plus an optional payload whose class depends
 * on the type, as the constants list. toString prints both for logging.
 */
package cn.velvirio.esubao.event;

/**
 * 通过 RxEvent 发送的事件：类型和可选的附带对象
 */
public class Event {

    public enum Type {
        /** 登录、退出或账号信息变化 */
        ACCOUNT_CHANGE,
        /** 检查到新版本 */
        APP_NEW_VERSION,
        /** 切换城市，object 为 CityBean */
        CHANGE_CITY,
        /** 定位完成，object 为 AMapLocation */
        CHANGE_LOCATION,
        /** 加入或退出圈子 */
        JOINED_CIRCLE,
        /** 列表加载完成 */
        LOAD_FINISH,
        REFRESH_LIST_CIRCLE,
        REFRESH_LIST_LIVE_VIDEO,
        REFRESH_LIST_POST
    }

    public Type type;
    public Object object;

    /**
     * Leaves object null, for types that carry no payload.
     */
    public Event(Type type) {
        this(type, null);
    }

    public Event(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    @Override
    public String toString() {
        return "Event{type=" + type + ", object=" + object + '}';
    }
}
