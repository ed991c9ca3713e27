/*
 * Event listener interface whose single callback receives a MyEvent on change.
 */
package com.zalvavan.bianminfuwu.listener;

import java.util.EventListener;

public interface MyListener extends EventListener {
    void  onChange(MyEvent myEvent);
}
