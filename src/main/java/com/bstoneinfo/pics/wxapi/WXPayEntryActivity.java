package com.bstoneinfo.pics.wxapi;

import com.obvito.lib.opensocial.weixin.ESWXPayEntryActivity;

/**
 * The entry WeChat calls back for pay, found by the SDK under &lt;package&gt;.wxapi.
 */
public class WXPayEntryActivity extends ESWXPayEntryActivity {
}
