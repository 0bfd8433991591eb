/*
 * Bottom dialog that offers up to six share targets and returns the one the user picked. The
 * constructor maps each share type to an icon and a caption, then reveals one item slot per type
 * and wires its click. A tap stores the type and dismisses; destroy then passes the stored type to
 * the callback, which receives null when the dialog closed without a tap.
 */
package com.obvito.pics.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.ui.ShareHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.panel.dialog.ESBottomDialogPanel;

public class ShareDialog extends ESBottomDialogPanel {
    private final ShareHelper.ShareTypeCallback listener;
    private ESSocialShare.SocialShareType selectedType = null;

    public ShareDialog(Context context, int titleStringRes, ESSocialShare.SocialShareType[] types, ShareHelper.ShareTypeCallback listener) {
        super(context, R.layout.opensocial_share_dialog, titleStringRes, true);
        this.listener = listener;

        // Parallel to types: index i holds the icon and caption for types[i].
        int[] iconResIdList = new int[types.length];
        int[] captionResIdList = new int[types.length];

        for (int i = 0; i < types.length; i++) {
            ESSocialShare.SocialShareType type = types[i];
            switch (type) {
                case WXSession:
                    iconResIdList[i] = R.drawable.sharedialog_wechat;
                    captionResIdList[i] = R.string.opensocial_weixin_session;
                    break;
                case WXTimeline:
                    iconResIdList[i] = R.drawable.sharedialog_timeline;
                    captionResIdList[i] = R.string.opensocial_weixin_timeline;
                    break;
                case WXFavorite:
                    iconResIdList[i] = R.drawable.sharedialog_wxfavorite;
                    captionResIdList[i] = R.string.opensocial_weixin_favorite;
                    break;
                case QQ:
                    iconResIdList[i] = R.drawable.sharedialog_qq;
                    captionResIdList[i] = R.string.opensocial_qq;
                    break;
                case QZone:
                    iconResIdList[i] = R.drawable.sharedialog_qzone;
                    captionResIdList[i] = R.string.opensocial_qzone;
                    break;
                case Weibo:
                    iconResIdList[i] = R.drawable.sharedialog_weibo;
                    captionResIdList[i] = R.string.opensocial_weibo;
                    break;
                // Types without a case keep resource id 0 for both their icon and caption.
                default:
                    break;
            }
        }

        // The three arrays address the same six slots by index, so they must keep the same length
        // and order.
        int[] layoutResIdList = new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3, R.id.itemLayout4, R.id.itemLayout5, R.id.itemLayout6};
        int[] imageResIdList = new int[]{R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6};
        int[] titleResIdList = new int[]{R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5, R.id.title6};

        // At most six slots exist, so types beyond the sixth are not shown.
        for (int i = 0; i < types.length && i < layoutResIdList.length; i++) {
            ViewGroup layout = (ViewGroup) findViewById(layoutResIdList[i]);
            // Slots are revealed here, so unused slots keep the visibility set in the layout.
            layout.setVisibility(View.VISIBLE);

            View imageView = layout.findViewById(imageResIdList[i]);
            TextView titleView = layout.findViewById(titleResIdList[i]);

            imageView.setBackgroundResource(iconResIdList[i]);
            titleView.setText(captionResIdList[i]);

            // Copied into a local on each loop pass so that every click lambda captures its own
            // type.
            ESSocialShare.SocialShareType type = types[i];
            layout.setOnClickListener(v -> onItemClick(type, v));
        }

        // The second row container is hidden when three or fewer types are given.
        if (types.length <= 3)
            findViewById(R.id.linearLayout2).setVisibility(View.GONE);
    }

    private void onItemClick(ESSocialShare.SocialShareType type, View v) {
        selectedType = type;
        dismiss();
    }

    @Override
    protected void destroy() {
        // The callback fires after the panel is torn down, with selectedType still null if no item
        // was tapped.
        super.destroy();

        if (listener != null)
            listener.onShareTypeSelected(selectedType);
    }
}
