/*
 * Stand-in for the maker's native codec library's context holder: it keeps the context.
 */
package com.jalvivia.media.sdk;

import android.content.Context;

public class CodecWrapper {
    private static Context context;

    public static void setContext(Context context) {
        CodecWrapper.context = context;
    }
}
