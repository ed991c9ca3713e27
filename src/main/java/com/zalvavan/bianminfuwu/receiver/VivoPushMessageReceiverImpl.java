/*
 * Empty class with no fields or methods in the receiver package.
 */
package com.zalvavan.bianminfuwu.receiver;

public class VivoPushMessageReceiverImpl {
}
