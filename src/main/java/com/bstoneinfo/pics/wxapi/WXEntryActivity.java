package com.bstoneinfo.pics.wxapi;

import com.obvito.lib.opensocial.weixin.ESWXEntryActivity;

/**
 * The entry WeChat calls back for login and share, found by the SDK under &lt;package&gt;.wxapi.
 */
public class WXEntryActivity extends ESWXEntryActivity {
}
