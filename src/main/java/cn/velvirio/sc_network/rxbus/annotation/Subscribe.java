/*
 * Runtime-retained method marker; RxBus reads tag() through reflection when posting and calls only
 * methods whose tag equals the posted code.
 */
package cn.velvirio.sc_network.rxbus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记接收 RxBus 事件的方法，tag 为事件码；方法可以是 private，参数为事件内容
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    int tag();
}
