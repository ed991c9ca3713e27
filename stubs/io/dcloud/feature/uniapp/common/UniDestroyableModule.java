/*
 * Stand-in for the uni-app runtime's (DCloud) module base for modules that free what they hold:
 * the runtime sets mWXSDKInstance too (the same instance as mUniSDKInstance).
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniDestroyableModule extends UniModule {
    public AbsSDKInstance mWXSDKInstance;

    public abstract void destroy();
}
