/*
 * Declares debug, error and info logging calls, each with a variant that also takes a throwable to
 * record alongside the message.
 */
package com.briratro.android.utility.logging;

/**
 * This interface defines logger contract.
 */
public interface ILogger 
{
	public void logDebug( String msg );
	
	public void logDebug( String msg, Throwable t );
	
	public void logError( String msg );
	
	public void logError( String msg, Throwable t );
	
	public void logInfo( String msg );
	
	public void logInfo( String msg, Throwable t );
}
