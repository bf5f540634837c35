// Part of the MuPDF renderer stand-in (see MuPDFCore): what a tap hit (plain pages hold nothing to hit).
package com.artifex.mupdfdemo;

public enum Hit { Nothing }
