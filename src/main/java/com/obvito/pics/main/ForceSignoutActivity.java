/*
 * Shows a blocking screen telling a signed-in user that their account session ended, built from an
 * error string and optional JSON meta info that start passes through intent extras. onCreate
 * parses the extras, fills the portrait and nickname from the current user, and picks the status
 * and description texts. Either button hides the info layout and signs out locally. Its callback
 * then reopens MainActivity, in sign-in mode after OK and normally after close, and finishes this
 * screen.
 */
package com.obvito.pics.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.account.ESCurrentUser;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.User;
import com.obvito.pics.profile.PortraitView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceSignoutActivity extends Activity {
    private void goToSignin() {
        MainActivity.startMainForSignin(this);
        this.finish();
    }

    private void goToMain() {
        MainActivity.startMain(this, true);
        this.finish();
    }

    /**
     * The OK path ends in MainActivity showing the sign-in prompt; the close path below differs
     * only in opening MainActivity without it.
     */
    private void onOkClicked(View view) {
        findViewById(R.id.info_layout).setVisibility(View.GONE);
        ESAccountManager.sharedInstance.localSignout(this::goToSignin);
    }

    private void onCloseClicked(View view) {
        findViewById(R.id.info_layout).setVisibility(View.GONE);
        ESAccountManager.sharedInstance.localSignout(this::goToMain);
    }

    /**
     * Returns without launching when no account is signed in. NEW_TASK lets a non-activity context
     * start the screen, and CLEAR_TASK drops the existing task so this screen stands alone.
     */
    public static void start(Context context, String error, JSONObject metaInfo) {
        if (!ESAccountManager.sharedInstance.isSignin()) {
            return;
        }

        Intent intent = new Intent(context, ForceSignoutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!TextUtils.isEmpty(error)) {
            intent.putExtra("EXTRA_ERROR", error);
        }
        // The meta info travels as JSON text because a JSONObject cannot be put into an intent
        // extra directly.
        if (metaInfo != null) {
            intent.putExtra("EXTRA_INFO", metaInfo.toString());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_signout);
        String error = getIntent().getStringExtra("EXTRA_ERROR");
        String deviceModel = "";
        // -1 marks an unknown time; together with an empty model it selects the generic
        // description.
        long lastActiveTime = -1;
        String metaInfoText = getIntent().getStringExtra("EXTRA_INFO");
        if (!TextUtils.isEmpty(metaInfoText)) {
            try {
                JSONObject metaInfo = new JSONObject(metaInfoText);
                deviceModel = ESJSONUtils.optString(metaInfo, "device_model");
                lastActiveTime = ESJSONUtils.optLong(metaInfo, "last_active_time");
            } catch (JSONException ignored) {
            }
        }

        PortraitView portraitView = findViewById(R.id.iv_portrait);
        TextView nicknameTv = findViewById(R.id.tv_nickname);
        ESCurrentUser currentUser = new ESCurrentUser();
        portraitView.setPortrait(currentUser.getPortraitUrl());
        nicknameTv.setText(User.getSafeNickName(ESAccountManager.sharedInstance.getAccountId(), currentUser.getNickName()));

        TextView statusTv = findViewById(R.id.tv_status);
        TextView descrTv = findViewById(com.obvito.lib.R.id.tv_descr);
        // Only the exact "SessionError" string gets the session-ended texts; any other error,
        // including null, shows the invalid-account title with no description.
        if (TextUtils.equals(error, "SessionError")) {
            statusTv.setText(R.string.force_signout_title);
            if (!TextUtils.isEmpty(deviceModel) && lastActiveTime > 0) {
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                // Placeholders are swapped with String.replace, not format: %s becomes the device
                // model and %t the last active time, read as epoch milliseconds and formatted in
                // the device locale.
                descrTv.setText(getString(R.string.force_signout_descr).replace("%s", deviceModel).replace("%t", df.format(new Date(lastActiveTime))));
            } else {
                descrTv.setText(R.string.force_signout_descr_other);
            }
        } else {
            statusTv.setText(R.string.force_signout_invalid);
            descrTv.setVisibility(View.GONE);
        }

        ESUtils.setOnClickListener(findViewById(com.obvito.lib.R.id.button_ok), this::onOkClicked);
        ESUtils.setOnClickListener(findViewById(com.obvito.lib.R.id.iv_close), this::onCloseClicked);
    }

    /**
     * Back is swallowed, so the screen can only be left through OK or close.
     */
    @Override
    public void onBackPressed() {
    }
}
