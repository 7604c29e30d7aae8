/*
 * The reply to an avatar upload, carrying the stored avatar path.
 */
package cn.velvirio.esubao.bean.user;

/**
 * 上传头像的返回
 */
public class AvatarBean {

    /** 头像路径 */
    private String avatar;

    public String getAvatar() {
        return avatar;
    }
}
