/*
 * Two fixed string codes exposed as public constants and compared as plain strings.
 */
package com.dranemex.tycert;

/**
 * 厂家类型
 */
public class Config {
    public static final String factory_type_sx = "5";
    public static final String factory_type_bj = "1";
}
