// Part of the NCG2 DRM SDK stand-in (see Ncg2Agent): the error of a refused DRM call.
package com.inka.ncg2;

public class Ncg2Exception extends Exception {
    public Ncg2Exception(String message) {
        super(message);
    }
}
