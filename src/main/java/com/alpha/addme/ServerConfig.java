/*
 * Static holder for the server endpoint URLs used by the request code. initialize must run before
 * any request is built. It sets baseUrl from AppUtil.decrypt first, then builds each endpoint as
 * baseUrl followed by its own decrypted suffix. Until then the fields keep their initial values.
 */
package com.alpha.addme;

import android.content.Context;

public class ServerConfig {

    public static String baseUrl = "";
    /**
     * uploadUrl, imageUrl, chatUrl and sendMessageUrl start equal to baseUrl's initial value; the
     * other endpoint fields start null.
     */
    public static String loginUrl, registerUrl, updateUrl,  accountsUrl, searchUrl, avatarUrl, profileUrl, logoutUrl, uploadUrl=baseUrl, imageUrl=baseUrl,chatUrl=baseUrl,sendMessageUrl=baseUrl;

    public static void initialize(Context context){
        // baseUrl is assigned first because every following line prefixes it.
        baseUrl = AppUtil.decrypt("", context);
        loginUrl = baseUrl + AppUtil.decrypt("", context);
        registerUrl = baseUrl + AppUtil.decrypt("", context);
        updateUrl = baseUrl + AppUtil.decrypt("", context);
        accountsUrl = baseUrl + AppUtil.decrypt("", context);
        searchUrl = baseUrl + AppUtil.decrypt("", context);
        avatarUrl = baseUrl + AppUtil.decrypt("", context);
        profileUrl = baseUrl + AppUtil.decrypt("", context);
        logoutUrl = baseUrl + AppUtil.decrypt("", context);
        uploadUrl = baseUrl + AppUtil.decrypt("", context);
        imageUrl = baseUrl + AppUtil.decrypt("", context);
        chatUrl = baseUrl + AppUtil.decrypt("", context);
        sendMessageUrl = baseUrl + AppUtil.decrypt("",context);
    }

}
