// Part of the MuPDF renderer stand-in (see MuPDFCore): annotation types.
package com.artifex.mupdfdemo;

public class Annotation {
    public enum Type { HIGHLIGHT }
}
