// Stand-in for the Meizu push SDK (not served): a registration result as the push service would deliver it; none is ever delivered here.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
