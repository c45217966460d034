// Stand-in for the sign-in service's session. The service can't be had here: nobody is signed in.
package com.scoreloop.client.android.core.model;

public class Session {
    private static final Session current = new Session();

    public static Session getCurrentSession() {
        return current;
    }

    public User getUser() {
        return null;
    }
}
