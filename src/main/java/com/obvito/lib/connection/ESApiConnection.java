/*
 * Sends a JSON object as a POST body through the encoding layer, adding a package header and a
 * signature, and after the transfer parses the response as an envelope with a meta object and an
 * optional data object. startSync first lets the parent send, decode and decompress, then reads
 * meta.code. Only code 200 counts as success. Any other code goes to the static hook and, unless
 * it is 401, to an analytics event. A positive server_time in meta updates a static offset shared
 * by all instances, which getServerTime reads.
 */
package com.obvito.lib.connection;

import android.text.TextUtils;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.utils.ESJniSign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ESApiConnection extends ESEncodeConnection {

    /**
     * Difference between the last positive server_time seen and the local clock, in the unit of
     * System.currentTimeMillis. It starts at 0 and is written by whichever instance last parses a
     * positive server_time.
     */
    private static long serverTimeOffset;
    /**
     * One process-wide hook, shared by all instances and read in startSync on the worker thread.
     */
    private static MetaCodeErrorHook metaCodeErrorHook;
    /**
     * Stays -1 until a meta code has been parsed.
     */
    private int metaCode = -1;
    private String metaError = "";
    private String metaMessage = "";
    private JSONObject metaInfo;
    private JSONObject data;

    public ESApiConnection(String url, JSONObject params) {
        this(url, params, false);
    }

    public ESApiConnection(String url, JSONObject params, boolean useOpen) {
        // params.toString() runs before anything else, so params must not be null. When useOpen is
        // true the parent encrypts this text, and the signature added below is computed over the
        // encrypted hex form.
        super(url, params.toString(), useOpen);

        setMethod(Method.POST);

        addRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        // Must follow super so that getBodyString already holds the final encoded body the
        // signature is computed from.
        addAppHeaders();
    }

    /**
     * 服务器时间推算的时间
     */
    public static long getServerTime() {
        // If the last response carried server_time 5000 while the local clock read 3000, the
        // offset is 2000, and a later local time of 4000 yields 6000.
        return System.currentTimeMillis() + serverTimeOffset;
    }

    private ESApiConnection addAppHeaders() {
        int version = ESVersionManager.getAppVersionCode();
        String packageName = ESApplicationHelper.getContext().getPackageName();
        addRequestHeader("Estone-App-Package", "android:" + packageName + ":" + version);
        // sign
        String ztjSign = ESJniSign.getSign(getBodyString(), version);
        addRequestHeader("Estone-Api-Signature", ztjSign);
        return this;
    }

    public static void logEvent(String api, String reason) {
        api = api.replace("http://", "").replace("https://", "");
        // Strips the scheme, then tries each marker in order. The first marker found after index 0
        // decides the logged path, which is the text following it. Nothing is logged when no
        // marker is found past the start.
        for (String path : new String[]{"2016-08-15/proxy/", "obvito.com"}) {
            int pos = api.indexOf(path);
            if (pos > 0) {
                String url = api.substring(pos + path.length());
                Map<String, String> map = new HashMap<String, String>();
                map.put("ApiUrl", url);
                map.put("ApiDetail", url + " " + reason);
                ESEventAnalyses.event("ServerAPI_Error", map);
                return;
            }
        }
    }

    public static void setMetaCodeErrorSubThreadHook(MetaCodeErrorHook hook) {
        metaCodeErrorHook = hook;
    }

    public JSONObject getData() {
        return this.data;
    }

    public int getMetaCode() {
        return metaCode;
    }

    public String getMetaError() {
        return metaError;
    }

    public JSONObject getMetaInfo() {
        return metaInfo;
    }

    public String getMetaMessage() {
        return metaMessage;
    }

    @Override
    protected void onRequestError() {
    }

    @Override
    public boolean startSync() {
        if (!super.startSync()) {
            return false;
        }
        JSONObject json;
        JSONObject meta;
        try {
            // The body string here is the decoded response text set by
            // ESEncodeConnection.startSync. A missing meta object or code lands in the catch and
            // is logged as a JSON error.
            json = new JSONObject(getBodyString());
            meta = json.getJSONObject("meta");
            metaCode = meta.getInt("code");
        } catch (JSONException e) {
            exception = e;
            logEvent(this.url, "JSON");
            return false;
        }

        this.metaError = meta.optString("error");
        this.metaMessage = meta.optString("message");
        // Falls back to the msg key when message is absent or empty.
        if (TextUtils.isEmpty(this.metaMessage)) {
            this.metaMessage = meta.optString("msg");
        }
        long serverTime = meta.optLong("server_time");
        // A missing or zero server_time leaves the shared offset unchanged.
        if (serverTime > 0) {
            ESApiConnection.serverTimeOffset = serverTime - System.currentTimeMillis();
        }
        this.metaInfo = meta.optJSONObject("info");
        if (this.metaCode != 200) {
            MetaCodeErrorHook hook = ESApiConnection.metaCodeErrorHook;
            if (hook != null) {
                // A true result clears both finished listeners through cancel, so no finished
                // callback fires for this request.
                if (hook.call(this)) {
                    this.cancel();
                }
            }
            // 401 is still a failure but is not reported to analytics.
            if (this.metaCode != 401) {
                logEvent(this.url, "MetaCode" + this.metaCode);
            }
            return false;
        }
        // get data
        data = json.optJSONObject("data");
        // On success data is never null, because an absent data key gives an empty object.
        if (data == null) {
            data = new JSONObject();
        }
        return true;
    }

    public interface MetaCodeErrorHook {
        boolean call(ESApiConnection connection);
    }
}
