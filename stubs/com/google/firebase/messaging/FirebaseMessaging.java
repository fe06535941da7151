/*
 * Stand-in for Firebase Cloud Messaging: the push service needs a Google project's keys and cannot
 * be had here, so subscribing to a topic does nothing.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
