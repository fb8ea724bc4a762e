/*
 * Stand-in for Tencent IM (com.tencent.imsdk): the served SDK runs only through Android native
 * libraries, and the IM service is out of reach. It keeps the IM state in this process. A group's tip (a member joined, left…).
 */
package com.tencent.imsdk;

public class TIMGroupTipsElem {

    public final String tip;

    public TIMGroupTipsElem(String tip) {
        this.tip = tip;
    }
}
