/*
 * Pairs a numeric code with a message and serializes both through Gson, so toString gives JSON
 * such as {"code":0,"msg":"ok"}; a null msg is left out.
 */
package com.dranemex.tycert;

import com.google.gson.Gson;

/**
 * uni-app 模块回调数据
 */
public class UniDataResponse {
    private int code;
    private String msg;

    public UniDataResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
