/*
 * Base for account, pay and share actions. It owns one SocialObject, built by the subclass
 * constructor, and the listener for its results; destroy releases both.
 */
package com.obvito.lib.opensocial;

import com.obvito.lib.activity.ESActivity;

public abstract class ESSocialAction {
    public static final String ERROR_APP_NOT_INSTALLED = "com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED";

    protected SocialObject socialObject;
    protected ActionResponseListener responseListener;

    public interface ActionResponseListener {
        void cancel();//用户取消
        void succ();//成功
        void fail(Object error);//失败
    }

    /**
     * The activity is not kept here; subclasses pass it to the SocialObject they create.
     */
    public ESSocialAction(ESActivity activity) {
    }

    protected void releaseSocialObject() {
        if (socialObject != null) {
            socialObject.destroy();
            socialObject = null;
        }
    }

    public void destroy() {
        releaseSocialObject();
        responseListener = null;
    }

    public String getSocialAppName() {
        return socialObject.getSocialAppName();
    }

    /**
     * Forwarded so the object's notify methods reach this listener; call it after construction,
     * once socialObject exists.
     */
    public void setResponseListener(ActionResponseListener responseListener) {
        this.responseListener = responseListener;
        socialObject.setResponseListener(responseListener);
    }

    public interface ActionFinishListener {
        void finished();
    }
}
