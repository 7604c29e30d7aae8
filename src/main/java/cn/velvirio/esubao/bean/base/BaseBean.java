package cn.velvirio.esubao.bean.base;

import cn.velvirio.sc_network.basebean.BaseObjectResponse;

/**
 * 接口返回：{code, message, data}，code 为 0 表示成功
 *
 * @param <T> data 的类型
 */
public class BaseBean<T> extends BaseObjectResponse<T> {
}
