/*
 * Single-method callback through which asynchronous requests hand back their result, which may be
 * null.
 */
package com.obvito.pics.data;

public interface ResultCallback<T> {
    void onResult(T t);
}
