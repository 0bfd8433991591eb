// Stand-in for the vivo push SDK (not served): push is reported as not supported.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
