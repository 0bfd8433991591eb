/*
 * Declares one no-argument method, onComplete, for reporting that some work has finished.
 */
package com.obvito.pics.app;

public interface Callback
{
    void onComplete();
}
