// Stand-in for the Tencent GDT ad SDK (not served): loads nothing, reports no ad.
package com.qq.e.comm.pi;

public interface AdData {
    String getTitle();
}
