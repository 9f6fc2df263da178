/*
 * Renders each log record as a timestamped line with a level label and the message, followed by
 * the stack trace when the record carries a throwable.
 */
package com.briratro.android.utility.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class CFormatter extends SimpleFormatter 
{
	@Override
	public String format( LogRecord record ) 
	{
		Date date = new Date( record.getMillis() );
		// A formatter per call keeps the non-thread-safe SimpleDateFormat unshared between
		// threads.
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy/MM/dd - HH.mm.ss" );
		String timeStamp = formatter.format( date );
		
		String logLevel = null;
		
		// Levels are compared by identity, so FINE, FINER and FINEST all collapse to the same
		// DEBUG label.
		if ( record.getLevel() == Level.SEVERE )  			logLevel = "ERROR"; 
		else if ( record.getLevel() == Level.WARNING )  	logLevel = "ERROR";
		else if ( record.getLevel() == Level.INFO )  		logLevel = "INFO"; 		
		else if ( record.getLevel() == Level.CONFIG )  	logLevel = "CONFIG";
		else if ( record.getLevel() == Level.FINE )  		logLevel = "DEBUG";
		else if ( record.getLevel() == Level.FINER )  	logLevel = "DEBUG";
		else if ( record.getLevel() == Level.FINEST )  	logLevel = "DEBUG";
		
		// With a throwable, the line break is followed by the printed trace, which ends its own
		// lines, so both forms end with a newline.
		if ( record.getThrown() != null )
			return 	timeStamp +
						" " + 
						logLevel +
						" " + 
						record.getMessage() +
						"\n" +
						getThrowableStackTraceAsString( record.getThrown() );
		
		return 	timeStamp +
					" " + 
					logLevel +
					" " + 
					record.getMessage() +
					"\n";
	}
	
	private String getThrowableStackTraceAsString( Throwable t )
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace( new PrintWriter( sw ) );
		return sw.toString();
	}
}
