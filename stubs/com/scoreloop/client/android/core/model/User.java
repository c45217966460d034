// Stand-in for the sign-in service's user.
package com.scoreloop.client.android.core.model;

public class User {
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }
}
