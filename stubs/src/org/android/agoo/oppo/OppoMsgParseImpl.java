// Stand-in for the Umeng/Agoo vendor push channel (not served): registration does nothing and no token is ever reported.
package org.android.agoo.oppo;

import android.content.Intent;

import com.taobao.agoo.BaseNotifyClickActivity;

/** Reads the agoo message an OPPO notification click carries in its intent. */
public class OppoMsgParseImpl implements BaseNotifyClickActivity.INotifyListener {
    @Override
    public String parseMsgFromIntent(Intent intent) {
        return intent == null ? null : intent.getStringExtra("oppo_payload");
    }

    @Override
    public String getMsgSource() {
        return "oppo";
    }
}
