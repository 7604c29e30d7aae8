package cn.velvirio.esubao.bean.circle;

/**
 * 消息分页列表（pageBaoMsg，目前没有调用）
 */
public class MsgList {
}
