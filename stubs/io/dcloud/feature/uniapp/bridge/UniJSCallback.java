/*
 * Stand-in for the uni-app runtime's (DCloud) callback that hands a module's answer back to the
 * page code that called it.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
