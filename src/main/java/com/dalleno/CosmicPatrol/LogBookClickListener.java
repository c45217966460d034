/*
 * Defers a log book click: each click posts a LogBookClickTask to the log book's UI handler
 * instead of acting inside the click callback.
 */
package com.dalleno.CosmicPatrol;

import android.view.View;

final class LogBookClickListener implements View.OnClickListener {

    final ActLogBook logBook;
    
    LogBookClickListener(ActLogBook outer) {
        logBook = outer;
    }

    @Override
    public void onClick(View view) {
        logBook.uiHandler.post(new LogBookClickTask(this));
    }
}
