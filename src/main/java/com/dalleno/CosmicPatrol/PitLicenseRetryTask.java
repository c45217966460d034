/*
 * Posted after a license error; when run, it reports the license failure to the log book.
 */
package com.dalleno.CosmicPatrol;

final class PitLicenseRetryTask implements Runnable {

    final PitLicenseListener listener;

    PitLicenseRetryTask(PitLicenseListener outer) {
        listener = outer;
    }


    @Override
    public void run() {
        listener.logBook.onLicenseFailed();
    }
}
