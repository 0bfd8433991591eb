/*
 * Shows a rewards dialog where the user picks one of six fixed amounts and a payment type, then
 * starts a payment for it. The constructor inflates the content view and wires up amount
 * selection. show() wires the payment-type toggles, wraps the view in a CustomDialog and handles
 * the confirm button. Confirming creates a fresh payment and posts the amount, pay type and
 * channel to the order endpoint. On success it records the reward with RewardsManager and
 * re-queries the server. The chosen amount and pay type live in fields that the click listeners
 * read and write.
 */
package app.rewards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.pic.sync.ServerRequest;
import app.util.TextFormatUtils;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialAction;
import com.obvito.lib.opensocial.ESSocialPay;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsDialog {
    /**
     * Amounts are matched to amountViews by index, so both arrays must keep six entries in the
     * same order.
     */
    final int[] amountOptions = {3, 6, 9, 18, 36, 72};
    final View contentView;
    final TextView[] amountViews;
    final CheckBox alipayCheck;
    final CheckBox wxpayCheck;
    private ESActivity activity;
    private ESSocialPay payment;
    private int selectedAmount;
    private ESSocialPay.SocialPayType payType;

    public RewardsDialog(ESActivity activity) {
        this.activity = activity;
        // Inflated with no parent; the dialog later supplies the window it is shown in.
        contentView = LayoutInflater.from(activity).inflate(R.layout.userrewards_alert, null);
        alipayCheck = contentView.findViewById(R.id.cb_alipay);
        wxpayCheck = contentView.findViewById(R.id.cb_wxpay);

        String contactInfo = ESConfig.getString("app.contact.rewards");
        // The contact rows keep their layout's default visibility unless a contact string is
        // configured.
        if (!TextUtils.isEmpty(contactInfo)) {
            TextView contactTitleView = contentView.findViewById(R.id.tv_contact_title);
            TextView contactInfoView = contentView.findViewById(R.id.tv_contact_info);
            contactTitleView.setVisibility(View.VISIBLE);
            contactInfoView.setVisibility(View.VISIBLE);
            contactInfoView.setText(contactInfo);
        }

        amountViews = new TextView[]{
                contentView.findViewById(R.id.rb_amount1),
                contentView.findViewById(R.id.rb_amount2),
                contentView.findViewById(R.id.rb_amount3),
                contentView.findViewById(R.id.rb_amount4),
                contentView.findViewById(R.id.rb_amount5),
                contentView.findViewById(R.id.rb_amount6),
        };

        // The first amount, 3, is the initial choice, matching the highlight given to index 0 in
        // the loop below.
        selectedAmount = amountOptions[0];
        String amountFormat = activity.getString(R.string.userrewards_alert_amount);
        for (int i = 0; i < amountViews.length; ++i) {
            updateAmountStyle(i, 0 == i);
            // The "%d" token in the localized format is replaced directly; for example, with
            // amountOptions[3] the text shows 18.
            amountViews[i].setText(amountFormat.replace("%d", String.valueOf(amountOptions[i])));
            amountViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the clicked view by identity and restyles every option, so exactly one
                    // stays highlighted and selectedAmount follows it.
                    for (int i = 0; i < amountViews.length; ++i) {
                        if (amountViews[i] == v) {
                            updateAmountStyle(i, true);
                            selectedAmount = amountOptions[i];
                        } else {
                            updateAmountStyle(i, false);
                        }
                    }
                }
            });
        }
        // Weixin is the default pay type, and the checkboxes are set to match it.
        payType = ESSocialPay.SocialPayType.Weixin;
        alipayCheck.setChecked(false);
        wxpayCheck.setChecked(true);
    }

    private void updateAmountStyle(int index, boolean checked) {
        if (checked) {
            amountViews[index].setBackgroundResource(R.drawable.user_rewards_amount_checked);
            amountViews[index].setTextColor(activity.getResources().getColor(com.bstoneinfo.pics.R.color.primary_text_default_material_dark));
        } else {
            amountViews[index].setBackgroundResource(R.drawable.user_rewards_amount_unchecked);
            amountViews[index].setTextColor(activity.getResources().getColor(com.bstoneinfo.pics.R.color.primary_text_default_material_light));
        }
    }

    public void show() {
        // The description is replaced from config only when ad config is enabled; otherwise the
        // layout's own text stays.
        if (ESAdObject.isAdConfigEnable()) {
            TextView descriptionView = contentView.findViewById(R.id.tv_description);
            descriptionView.setText(TextFormatUtils.format(
                    ESConfig.getString("app", "rewards", "decription")));
        }

        View alipayLayout = contentView.findViewById(R.id.layout_alipay);
        View wxpayLayout = contentView.findViewById(R.id.layout_wxpay);

        // The two checkboxes act as one radio group, since each clicker sets payType and forces
        // the other box off. The row layout and the checkbox share the same clicker, so tapping
        // either one works.
        View.OnClickListener alipayClicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payType = ESSocialPay.SocialPayType.Alipay;
                alipayCheck.setChecked(true);
                wxpayCheck.setChecked(false);
            }
        };
        View.OnClickListener wxpayClicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payType = ESSocialPay.SocialPayType.Weixin;
                alipayCheck.setChecked(false);
                wxpayCheck.setChecked(true);
            }
        };
        alipayLayout.setOnClickListener(alipayClicker);
        wxpayLayout.setOnClickListener(wxpayClicker);
        alipayCheck.setOnClickListener(alipayClicker);
        wxpayCheck.setOnClickListener(wxpayClicker);

        // A new CustomDialog is built on each call, but it reuses the same contentView and fields,
        // so the last chosen amount and pay type carry over.
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(ESAdObject.isAdEnable() ? R.string.userrewards_alert_title_for_adfree : R.string.userrewards_alert_title_for_normal);
        dialog.setContentView(contentView);
        // The back key cancels the dialog, but a touch outside it does not.
        dialog.setCancelOptions(true, false);
        // Registered after setContentView, which this button lookup needs.
        dialog.setButtonClickListener(com.obvito.lib.R.id.tv_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The earlier payment object is destroyed, so each confirm starts from a fresh
                // payment for the current pay type.
                if (payment != null) {
                    payment.destroy();
                }
                payment = new ESSocialPay(activity, payType);
                // If the chosen payment app is missing, the code shows its name in a toast, logs
                // the event and returns without posting an order. The dialog stays open.
                if (!payment.isAppInstalled()) {
                    Toast.makeText(activity, activity.getString(R.string.pay_app_not_install).replace("%s", payment.getSocialAppName()), Toast.LENGTH_SHORT).show();
                    ESEventAnalyses.event("UserRewards", "Result", payType.toString() + "-NotInstall");
                    return;
                }

                payment.setResponseListener(new ESSocialAction.ActionResponseListener() {
                    @Override
                    public void cancel() {
                        ESEventAnalyses.event("UserRewards", "Result", "Cancel");
                    }

                    @Override
                    public void fail(Object userdata) {
                        Toast.makeText(activity, R.string.pay_failed, Toast.LENGTH_SHORT).show();
                        ESEventAnalyses.event("UserRewards", "Result", "Fail");
                        ESEventAnalyses.event("UserRewards", "FailInfo", String.valueOf(userdata));
                    }

                    @Override
                    public void succ() {
                        // On success the dialog closes and the reward is counted locally first,
                        // then refreshed from the server. For example, paying 9 while signed in
                        // raises both counters by 9.
                        Toast.makeText(activity, R.string.userrewards_pay_ok, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        ESEventAnalyses.event("UserRewards", "Result", "Success");

                        RewardsManager rewardsManager = RewardsManager.instance;
                        rewardsManager.addReward(selectedAmount);
                        rewardsManager.queryServer();
                    }
                });
                // The amount is sent to the server as a number converted from the selected
                // integer.
                float totalFee = selectedAmount;

                JSONObject postData = ESAccountManager.sharedInstance.createServerRequestJSON();
                try {
                    postData.put("total_fee", totalFee);
                    postData.put("pay_type", payType.toString());
                    postData.put("channel", ESApplicationHelper.getInstance().getChannelName() + "_1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ESEventAnalyses.event("UserRewards", "PayAmount", String.valueOf(selectedAmount));

                // The order endpoint path is appended to a base address looked up by key.
                payment.pay(ServerRequest.getServerApi("iap.rewards.orderinfo") + "/v1/iap/rewards/orderinfo", postData);
            }
        });
        dialog.show();
    }
}
