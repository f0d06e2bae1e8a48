package com.netease.gslb.core.util;

import android.content.Context;

public class AppContext {
    public static volatile Context context = null;

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
