// Stand-in for the OPPO/HeyTap push SDK (not served): push is reported as not supported.
package com.heytap.mcssdk.mode;

public class SubscribeResult {
    private String content;
    private String subscribeId;

    public String getContent() {
        return content;
    }

    public String getSubscribeId() {
        return subscribeId;
    }
}
