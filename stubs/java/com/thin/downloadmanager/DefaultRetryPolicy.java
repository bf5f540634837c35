package com.thin.downloadmanager;

/**
 * Small replacement of ThinDownloadManager's DefaultRetryPolicy, written for this project:
 * connect and read timeout of 5 s, one more attempt after a failed connection.
 */
public class DefaultRetryPolicy {

    final int timeoutMs = 5000;
    final int maxRetries = 1;
}
