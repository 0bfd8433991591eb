// Stand-in for the Pangle (ByteDance) ad SDK (not served): loads nothing, reports no ad.
package com.bytedance.sdk.openadsdk;

public interface TTFeedAd extends TTNativeAd {
}
