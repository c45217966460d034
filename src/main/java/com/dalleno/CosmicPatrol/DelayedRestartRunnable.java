/*
 * Runs one second after the dialog click: resets the activity's licenseType to the shared
 * restartLicenseType value, then runs checkLicense again with it.
 */
package com.dalleno.CosmicPatrol;

final class DelayedRestartRunnable implements Runnable {
    final DelayedRestartListener listener;

    DelayedRestartRunnable(DelayedRestartListener listener1) {
        listener = listener1;
    }

    @Override
    public final void run() {
        listener.activity.licenseType = ActLogBook.restartLicenseType;
        listener.activity.checkLicense(listener.activity.licenseType);
    }
}
