/*
 * Plain holder of the signed-in member's id, index, name, join route, phone number and
 * registration date. Gson writes and reads it by field name, so renaming a field leaves that field
 * unread in earlier saved data. mobile_no and regdate have setters only and are read as public
 * fields.
 */
package com.fenlemex.newebsfm.common;

/**
 * The signed-in member (S.user). Saved as Gson JSON under the TinyDB key "user".
 */
public class User {

    public String userIdx;
    public String userId;
    public String userName;
    public String join_route;
    public String mobile_no;
    public String regdate;

    public String getUserIdx() {
        return userIdx;
    }

    public void setUserIdx(String userIdx) {
        this.userIdx = userIdx;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getJoin_route() {
        return join_route;
    }

    public void setJoin_route(String join_route) {
        this.join_route = join_route;
    }

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }

    public void setRegdate(String regdate) {
        this.regdate = regdate;
    }
}
