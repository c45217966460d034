/*
 * Runs from the activity's UI handler after the dialog click: calls the app's appExit, then
 * btnMoreApps with no view, then finishes the activity.
 */
package com.dalleno.CosmicPatrol;

final class ClearLogRunnable implements Runnable {
    final ClearLogDialogListener listener;

    ClearLogRunnable(ClearLogDialogListener listener1) {
        listener = listener1;
    }

    @Override
    public final void run() {
        listener.activity.app.appExit();
        listener.activity.btnMoreApps(null);
        listener.activity.finish();
    }
}
