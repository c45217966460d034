// Stand-in for the AndroidPIT licence library's check result codes (obfuscated name).
package de.androidpit.a;

public enum a {
    ERROR_INVALID_PACKAGE_NAME, ERROR_NOT_AUTHENTICATED, ERROR_INVALID_PUBLIC_KEY,
    ERROR_NOT_APP_CENTER_MANAGED, ERROR_NOT_CONNECTED, ERROR_SERVER_FAILURE
}
