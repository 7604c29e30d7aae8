/*
 * The logged-in user from the login reply. It is Serializable with a fixed serialVersionUID. Only
 * the phone binding, phone number, nickname and avatar have setters, so those are the fields that
 * can be updated after login.
 */
package cn.velvirio.esubao.bean.user;

import java.io.Serializable;
import java.util.List;

/**
 * 登录用户信息（登录接口的 data）
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 账号 id */
    private int id;
    /**
     * DataModel.isLogged reads DataModel's own token, not this field.
     */
    private String token;
    /** 是否已绑定手机号 */
    private boolean telBind;
    private String telephone;
    private String nickname;
    /** 头像：空、完整 http 地址或相对服务器根地址的路径 */
    private String avatar;
    /** 已绑定的第三方平台：1 微信，2 钉钉，3 QQ */
    private List<Integer> platformList;
    /** 是否可看直播 */
    private boolean hasPriorityVideo;
    /** 是否显示功能区 */
    private boolean hasPriorityMarket;
    /** 微信用户信息的 JSON */
    private String extAttr;

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public boolean isTelBind() {
        return telBind;
    }

    public void setTelBind(boolean telBind) {
        this.telBind = telBind;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Null when the reply has no list; a bound WeChat account shows up as 1 in it.
     */
    public List<Integer> getPlatformList() {
        return platformList;
    }

    public boolean isHasPriorityVideo() {
        return hasPriorityVideo;
    }

    public boolean isHasPriorityMarket() {
        return hasPriorityMarket;
    }

    /**
     * The raw JSON string; it is not parsed here.
     */
    public String getExtAttr() {
        return extAttr;
    }
}
