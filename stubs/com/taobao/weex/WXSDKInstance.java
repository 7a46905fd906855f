// Stand-in for the JavaScript runtime's page instance (no registry serves it): it holds the
// Context of the page's activity.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
