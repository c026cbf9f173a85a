// Stand-in for Firebase's FirebaseInstanceId (no served version has getToken(), and Google Play
// services can't be had here): hands out this app instance's registration token, made when first asked.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Never null, unlike Firebase's getToken, which can give null.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
