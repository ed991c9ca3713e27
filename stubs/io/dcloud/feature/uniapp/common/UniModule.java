/*
 * Stand-in for the uni-app runtime's (DCloud) native module base: the runtime sets
 * mUniSDKInstance, the instance of the page that uses the module (see AbsSDKInstance).
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
