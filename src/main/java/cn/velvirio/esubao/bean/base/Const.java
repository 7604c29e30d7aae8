package cn.velvirio.esubao.bean.base;

/**
 * 常量
 */
public class Const {

    /** 偏好：是否第一次启动（隐私弹窗） */
    public static final String ISFIRST = "ISFIRST";

    /** 偏好：个推 clientId */
    public static final String GETUI_CLIENTID = "GETUI_CLIENTID";

    public static class Url {
        /** 服务器根地址，不以 "/" 结尾；启动时由偏好 "SERVER" 设置 */
        public static String BASE = "http://www.server.example";
    }
}
