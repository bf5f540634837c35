// Part of the ONE store IAP stand-in (see IapPlugin): an answer: its result code, message, transaction id and products.
package com.skplanet.dodo.pdu;

import java.util.ArrayList;
import java.util.List;

public class Response {
    public Result result;

    public static Response of(String code, String message, String txid) {
        Response response = new Response();
        response.result = new Result();
        response.result.code = code;
        response.result.message = message;
        response.result.txid = txid;
        return response;
    }

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public List<Product> product = new ArrayList<>();
    }

    public static class Product {
        public String id;
        public Integer validity;
        public Status status;
    }

    public static class Status {
        public String code;
    }
}
