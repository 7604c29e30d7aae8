package cn.velvirio.sc_network.basebean;

import java.io.Serializable;

/**
 * HttpResponse基类
 */
public abstract class BaseResponse implements Serializable {

}
