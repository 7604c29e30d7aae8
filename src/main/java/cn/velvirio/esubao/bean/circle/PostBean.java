/*
 * One post in a list: its circle, title, text, reply count and pin flag. The poster's nickname and
 * avatar sit in the nested ThreadStarter.
 */
package cn.velvirio.esubao.bean.circle;

/**
 * 帖子
 */
public class PostBean {

    /**
     * A long, while circleId and accId are int.
     */
    private long id;
    private int circleId;
    /** 发帖账号 id */
    private int accId;
    private String title;
    private String content;
    private int replyNum;
    /** 更新时间 "yyyy-MM-dd HH:mm:ss" */
    private String gmtUpdate;
    private String circleName;
    /** 是否置顶：1 是，0 否 */
    private int isTop;
    /** 发帖人 */
    private ThreadStarter threadStarter;

    public long getId() {
        return id;
    }

    public int getCircleId() {
        return circleId;
    }

    public int getAccId() {
        return accId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getReplyNum() {
        return replyNum;
    }

    public String getGmtUpdate() {
        return gmtUpdate;
    }

    public String getCircleName() {
        return circleName;
    }

    public int getIsTop() {
        return isTop;
    }

    public ThreadStarter getThreadStarter() {
        return threadStarter;
    }

    /**
     * 发帖人
     */
    public static class ThreadStarter {
        private String nickname;
        /** 头像：空、完整 http 地址或相对服务器根地址的路径 */
        private String avatar;

        public String getNickname() {
            return nickname;
        }

        /**
         * Callers must tell the three forms apart: an empty value, a full http address used as is,
         * or a path joined to the server root.
         */
        public String getAvatar() {
            return avatar;
        }
    }
}
