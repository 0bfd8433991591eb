// Stand-in for the Pangle (ByteDance) ad SDK (not served): loads nothing, reports no ad.
package com.bytedance.sdk.openadsdk;

import android.app.Dialog;
import android.content.Context;

/** Base of an app-made dislike dialog that an express ad can show. */
public abstract class TTDislikeDialogAbstract extends Dialog {
    public TTDislikeDialogAbstract(Context context) {
        super(context);
    }
}
