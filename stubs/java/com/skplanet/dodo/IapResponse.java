// Part of the ONE store IAP stand-in (see IapPlugin): the raw (JSON) answer of a payment request.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {
    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    public String getContentToString() {
        return content;
    }
}
