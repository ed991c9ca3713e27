/*
 * Event whose EventObject source is the event name, so getSource returns that string. The payload
 * is any object and may be null.
 */
package com.zalvavan.bianminfuwu.listener;

import java.util.EventObject;

/**
 * 事件: source 为事件名, data 为携带的数据
 */
public class MyEvent extends EventObject {
    private Object data;

    public MyEvent(String name, Object data) {
        super(name);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
