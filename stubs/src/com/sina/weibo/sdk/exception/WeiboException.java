// Stand-in for the Sina Weibo SDK, 3.x share API (not served in this API): reports that no Weibo client is installed.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
