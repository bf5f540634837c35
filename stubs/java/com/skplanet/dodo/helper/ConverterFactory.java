// Part of the ONE store IAP stand-in (see IapPlugin): reads a raw JSON answer into a Response.
package com.skplanet.dodo.helper;

import com.google.gson.Gson;
import com.skplanet.dodo.pdu.Response;

public class ConverterFactory {

    public static Converter getConverter() {
        return new Converter();
    }

    public static class Converter {
        public Response fromJson(String json) {
            return new Gson().fromJson(json, Response.class);
        }
    }
}
