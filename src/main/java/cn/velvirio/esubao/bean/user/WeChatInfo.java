/*
 * A WeChat user profile: nickname, avatar address, unionid, province and city. It is read-only and
 * Serializable with a fixed serialVersionUID.
 */
package cn.velvirio.esubao.bean.user;

import java.io.Serializable;

/**
 * 微信用户信息（sns/userinfo 的返回）
 */
public class WeChatInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nickname;
    /** 头像地址 */
    private String headimgurl;
    private String unionid;
    private String province;
    private String city;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
