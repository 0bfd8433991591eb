/*
 * An immutable pair holding a push message's render value and its content.
 */
package com.obvito.lib.push;

public class ESPushMessage {
    public final String render;
    public final String content;

    public ESPushMessage(String render, String content) {
        this.render = render;
        this.content = content;
    }
}
