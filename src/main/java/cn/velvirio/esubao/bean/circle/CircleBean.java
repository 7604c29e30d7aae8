/*
 * One circle from the circle list, read through getters. joinStatus is the only field with a
 * setter, so it is the one value that can change after loading.
 */
package cn.velvirio.esubao.bean.circle;

/**
 * 圈子
 */
public class CircleBean {

    private int id;
    private String circleName;
    /** 圈子简介 */
    private String slogan;
    /** 封面路径（相对服务器根地址） */
    private String cover;
    /** 大图封面路径 */
    private String coverLarge;
    private int memberNum;
    private int postNum;
    /** 加入状态：1 已加入，0 审核中，-1 未加入 */
    private int joinStatus;
    /** 加入方式：0 直接加入，1 需要审核 */
    private int joinWay;
    /** 当前账号的角色：1、2 为管理者 */
    private int accRole;
    private int isOpen;

    public int getId() {
        return id;
    }

    public String getCircleName() {
        return circleName;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverLarge() {
        return coverLarge;
    }

    public int getMemberNum() {
        return memberNum;
    }

    public int getPostNum() {
        return postNum;
    }

    public int getJoinStatus() {
        return joinStatus;
    }

    /**
     * Takes 1, 0 or -1 as listed on the field; no range check is made here.
     */
    public void setJoinStatus(int joinStatus) {
        this.joinStatus = joinStatus;
    }

    public int getJoinWay() {
        return joinWay;
    }

    public int getAccRole() {
        return accRole;
    }

    public int getIsOpen() {
        return isOpen;
    }
}
