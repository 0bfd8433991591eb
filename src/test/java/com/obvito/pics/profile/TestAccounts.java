package com.obvito.pics.profile;

import static com.obvito.pics.TestPicsApp.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.main.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared setup of the account tests: signing in through ESAccountManager (as the QQ SDK would
 * hand it an openid and a nickname), another user acting straight on the server replacement, and
 * a picture of the server's data set.
 */
public final class TestAccounts {
    private TestAccounts() {
    }

    /** The first view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the main screen and taps the Profile tab. */
    public static MainActivity openProfileTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_NO_SPLASH", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        ((View) findText(root, main.getString(R.string.tab_profile)).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Signs this device in and waits until every sign-in listener has run. */
    public static String signIn(String openid, String nickname) throws Exception {
        boolean[] done = new boolean[1];
        ESAccountManager.sharedInstance.signin(ESAccountManager.ESSubAccount.QQ, new JSONObject().put("openid", openid),
                new JSONObject().put("nickname", nickname), new ESAccountManager.ISigninResultListener() {
                    @Override
                    public void onSucc() {
                        done[0] = true;
                    }

                    @Override
                    public void onFail() {
                    }
                });
        waitFor(() -> done[0]);
        if (!done[0]) {
            throw new AssertionError("sign-in failed, signed in=" + ESAccountManager.sharedInstance.isSignin());
        }
        return ESAccountManager.sharedInstance.getAccountId();
    }

    /** A picture of the server's data set, as a list item carries it. */
    public static PictureItem picture(String id) throws Exception {
        PictureItem pic = new PictureItem();
        pic.parseJson(new JSONObject().put("search_word", "cat")
                .put("pic_attrs", new JSONObject().put("url", TestPicsApp.server.getBaseUrl() + "/images/" + id + ".png")));
        return pic;
    }

    /** Another user, signed in on another device: its requests go straight to the server. */
    public static class OtherUser {
        public final String accountId;
        private final String sessionId;

        public OtherUser(String openid, String nickname) throws Exception {
            JSONObject sub = new JSONObject().put("QQ", new JSONObject()
                    .put("auth_info", new JSONObject().put("openid", openid))
                    .put("user_info", new JSONObject().put("nickname", nickname)));
            JSONObject data = post("/v1/account/signin", new JSONObject().put("subaccount", sub));
            accountId = data.getJSONObject("account").getString("account_id");
            sessionId = data.getJSONObject("session").getString("session_id");
        }

        public JSONObject call(String path, JSONObject body) throws Exception {
            return post(path, body.put("account_id", accountId).put("session_id", sessionId).put("device_id", "other-device"));
        }
    }

    /** A request straight to the server with this device's account and session. */
    public static JSONObject callAsDevice(String path, JSONObject body) throws Exception {
        JSONObject session = ESAccountManager.sharedInstance.createServerRequestJSON();
        for (java.util.Iterator<String> it = session.keys(); it.hasNext(); ) {
            String key = it.next();
            body.put(key, session.get(key));
        }
        return post(path, body);
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestPicsApp.server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
        if (reply.getJSONObject("meta").getInt("code") != 200) {
            throw new AssertionError(path + ": " + reply);
        }
        return reply.getJSONObject("data");
    }
}
