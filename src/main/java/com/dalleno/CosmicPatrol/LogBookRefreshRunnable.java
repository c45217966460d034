/*
 * Refreshes the given log book activity through ActLogBook's static refreshLogBook when run.
 */
package com.dalleno.CosmicPatrol;

final class LogBookRefreshRunnable implements Runnable {
	final ActLogBook logBook;
	
	LogBookRefreshRunnable(ActLogBook activity) { 
		logBook = activity;	
	} 
	
	public final void run() {
		ActLogBook.refreshLogBook(logBook);
	}
}
