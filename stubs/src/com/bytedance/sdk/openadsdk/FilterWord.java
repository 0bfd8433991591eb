// Stand-in for the Pangle (ByteDance) ad SDK (not served): loads nothing, reports no ad.
package com.bytedance.sdk.openadsdk;

public class FilterWord {
    private String id;
    private String name;

    public FilterWord(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
