/*
 * Integer notification codes; each name has its own value.
 */
package com.jalvivia.sdk.utlis;

public class CodecConstant {
    public static final int NOTIFY_END_RCD = 100;
    public static final int NOTIFY_RESOLUTION_CHANGE = 101;
    public static final int NOTIFY_NEW_RCD = 103;
}
