package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Small replacement of ThinDownloadManager's DownloadRequest, written for this project: an
 * http(s) address, the destination file and the listener of one download.
 */
public class DownloadRequest {

    final Uri uri;
    private Uri destinationUri;
    private Object downloadContext;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListenerV1 listener;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        }
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** The file to write; its path is used (a bare path without scheme works). */
    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    public DownloadRequest setDownloadContext(Object downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    public Object getDownloadContext() {
        return downloadContext;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }
}
