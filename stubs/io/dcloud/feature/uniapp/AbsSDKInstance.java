/*
 * Stand-in for the uni-app runtime (DCloud): the instance a page runs in. It holds the page's
 * Context, creates the native modules the page uses and calls their @UniJSMethod methods as page
 * code does: by name, with the page's JSON argument and a callback.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;

public class AbsSDKInstance {
    private final Context mContext;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Makes a module of the given class and gives it this instance. */
    public <T extends UniModule> T createModule(Class<T> moduleClass) {
        T module;
        try {
            module = moduleClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create module " + moduleClass.getName(), e);
        }
        module.mUniSDKInstance = this;
        if (module instanceof UniDestroyableModule) {
            ((UniDestroyableModule) module).mWXSDKInstance = this;
        }
        return module;
    }

    /**
     * Calls the module's @UniJSMethod method of that name. A JSONObject parameter gets json
     * parsed, a String parameter gets json as it is, a UniJSCallback parameter gets callback.
     * A uiThread method called off the main thread is posted to it; any other runs at once.
     */
    public void callModuleMethod(final UniModule module, String methodName, String json, UniJSCallback callback) {
        final Method method = findMethod(module, methodName);
        Class<?>[] types = method.getParameterTypes();
        final Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                args[i] = callback;
            } else if (types[i] == JSONObject.class) {
                args[i] = JSONObject.parseObject(json);
            } else {
                args[i] = json;
            }
        }
        if (method.getAnnotation(UniJSMethod.class).uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invoke(module, method, args);
                }
            });
        } else {
            invoke(module, method, args);
        }
    }

    private static Method findMethod(UniModule module, String methodName) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + methodName + " in " + module.getClass().getName());
    }

    private static void invoke(UniModule module, Method method, Object[] args) {
        try {
            method.invoke(module, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
