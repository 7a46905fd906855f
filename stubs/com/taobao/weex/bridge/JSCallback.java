// Stand-in for the JavaScript runtime's callback into a JS function (no registry serves it).
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Calls the JS function once; the runtime then drops it. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for further calls. */
    void invokeAndKeepAlive(Object data);
}
