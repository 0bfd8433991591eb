/*
 * Base activity that turns the callback-style activity result and permission APIs into one-shot
 * listeners, and registers each instance with SubLevelActivityManager for its lifetime. A caller
 * stores a listener through startActivityForResult(Intent, listener), setActivityResultListener or
 * requestPermissions(..., listener). The matching system callback invokes that listener once and
 * then clears the field, so only the most recently stored listener of each kind is ever called.
 * onCreate and onDestroy bracket the manager's tracking of the activity.
 */
package com.obvito.lib.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obvito.lib.utils.ESUtils;

public class ESActivity extends AppCompatActivity {
    /**
     * Only one pending result listener is held at a time. Storing a second one before the first
     * result arrives replaces it, and the next result, whatever its request code, goes to the
     * newer listener.
     */
    private ActivityResultListener activityResultListener;
    private RequestPermissionsListener requestPermissionsListener;

    protected Context getActivityContext() {
        return this;
    }

    public void hideSoftInput() {
        // peekDecorView returns null when the window has no decor view yet; then there is no
        // window token to hide the keyboard from, so nothing is done.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != activityResultListener) {
            activityResultListener.onResult(requestCode, resultCode, data);
            // Cleared after one call, so a later result for some other request does not reach a
            // stale listener.
            activityResultListener = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager records this activity only if its start() has already been called.
        SubLevelActivityManager.getInstance().onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        // Removal from the manager happens before the framework teardown in super.onDestroy.
        SubLevelActivityManager.getInstance().onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (null != requestPermissionsListener) {
            requestPermissionsListener.onResult(requestCode, permissions, grantResults);
            requestPermissionsListener = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(@NonNull String[] permissions, int requestCode, RequestPermissionsListener listener) {
        // The listener is stored before the request is issued so it is in place when
        // onRequestPermissionsResult arrives. The framework requestPermissions exists only from
        // API 23, which the TargetApi annotation marks.
        requestPermissionsListener = listener;
        super.requestPermissions(permissions, requestCode);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    public void setOnClickListener(int resID, View.OnClickListener listener) {
        View view = findViewById(resID);
        ESUtils.setOnClickListener(view, listener);
    }

    public void startActivityForResult(Intent intent, ActivityResultListener listener) {
        this.activityResultListener = listener;
        // Request code 0 is always used, so the listener cannot tell launches made this way apart
        // by code.
        startActivityForResult(intent, 0);
    }

    public void setOnClickListener(View view, View.OnClickListener listener) {
        ESUtils.setOnClickListener(view, listener);
    }

    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface RequestPermissionsListener {
        void onResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
