/*
 * The two states playback can be in: playing or paused.
 */
package com.fenlemex.newebsfm.common;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
