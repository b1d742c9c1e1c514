/*
 * Stand-in for the Kingdee Cosmic platform: who is calling (user, account, language) and the client's full
 * context path (system property kd.bos.clientFullContextPath, default http://localhost:8080/ierp/). The program
 * that plays the platform sets it; one context serves every thread of this stand-in.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private String userId = "100000";
    private String userName = "administrator";
    private String accountId = "cosmic";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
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

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClientFullContextPath() {
        return System.getProperty("kd.bos.clientFullContextPath", "http://localhost:8080/ierp/");
    }
}
