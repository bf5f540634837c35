// Part of the MuPDF renderer stand-in (see MuPDFCore): the outline data of the open document.
package com.artifex.mupdfdemo;

public class OutlineActivityData {
    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData data) {
        singleton = data;
    }
}
