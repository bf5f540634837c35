// Part of the MuPDF renderer stand-in (see MuPDFCore): the last search hit, kept for the next search.
package com.artifex.mupdfdemo;

public class SearchTaskResult {
    private static SearchTaskResult singleton;

    public int pageNumber;

    public static SearchTaskResult get() {
        return singleton;
    }

    public static void set(SearchTaskResult result) {
        singleton = result;
    }
}
