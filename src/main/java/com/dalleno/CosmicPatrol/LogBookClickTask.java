/*
 * Posted by LogBookClickListener, this task makes the log book show its buy UI when the UI handler
 * runs it.
 */
package com.dalleno.CosmicPatrol;

final class LogBookClickTask implements Runnable {
    
    final LogBookClickListener listener;

    LogBookClickTask(LogBookClickListener outer) {
        listener = outer;
    }


    @Override
    public void run() {
        listener.logBook.showBuyUi();
    }
}
