/*
 * Configures one shared java.util.logging logger with a rotating file handler and the line
 * formatter, then prefixes every message with a class and method name taken from the call stack.
 * The synchronized getInstance builds it once, reading the debug switch and file limits from the
 * config manager, and the static logger and handler it sets are what the logging methods write
 * through.
 */
package com.briratro.android.utility.logging;

import android.content.Context;

import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.config.IConfigManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that writes the "com.briratro.android" logger to rotating files under the app's
 * data directory.
 */
public class CLogger implements ILogger
{
	/**
	 * C'tor is private to prohibit object's creation
	 */
	private CLogger( Context context )
	{
		InputStream is = null;
		IConfigManager configMgr = ConfigManager.getInstance( context );
		String strLogFilePath = "/data/data/com.briratro.android/log";
		try 
		{
			File dir = new File( strLogFilePath );
			// The directory has to exist before the FileHandler opens its files inside it.
			if ( !dir.exists() )
			{
				try
		        {
					dir.mkdir();		            
		        } 
				catch ( Exception ex ) 
		        {
					System.err.println( "Can't create directory " + strLogFilePath );
		            return;
		        }
			}
			
			logger = Logger.getLogger( "com.briratro.android" ); 
			// When log_debug is true, the threshold drops to FINE so logDebug records pass;
			// otherwise only the INFO and SEVERE calls from this class get through.
			if ( configMgr.getBool( "log_debug" ) )
			{
				logger.setLevel( Level.FINE );	
			}
			else
			{
				logger.setLevel( Level.INFO );
			}
			
	        int nMaxFileSizeBytes = configMgr.getInt( "log_max_file_size_bytes" );
	        int nMaxNumFiles = configMgr.getInt( "log_max_num_files" );
			// %g is the generation number: with log_max_num_files at 3, output rotates through
			// tracking.0.log to tracking.2.log as each reaches the byte limit, with 0 the newest,
			// and append mode keeps earlier content across restarts.
			handler = new FileHandler( strLogFilePath + "/" + "tracking.%g.log", nMaxFileSizeBytes, nMaxNumFiles, true );
			
			CFormatter formatter = new CFormatter(); 
			handler.setFormatter( formatter );
			    
			logger.addHandler( handler );		
		} 
		catch ( Exception e ) 
		{
			System.err.println( "Exception closing stream - " + e );
		}
		finally
		{
			if ( is != null )
			{
				try 
				{
					is.close();
				}
				catch ( Exception e )
				{
					System.err.println( "Exception closing stream - " + e );	
				}
			}
		}
	}
	
	/** 
	 * Part of Singleton DP
	 */
    public static synchronized CLogger getInstance( Context ctx ) 
    {
    	// Synchronization makes only the first call build the instance; the context passed on
    	// later calls is ignored.
    	if ( instance == null )
    		instance = new CLogger( ctx );
    	
        return instance;
    }
    
	@Override
	public void logDebug( String msg )
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	// The frame index is fixed at 3, so the name recorded depends on the exact call depth, and
    	// routing calls through an extra wrapper method shifts it to a different frame.
    	String locInfo = stack[ 3 ].getClassName() + "." + stack[ 3 ].getMethodName() + "()";
		logger.log( Level.FINE, locInfo + "  [" + msg + "]" );
	}
	
	@Override
	public void logDebug( String msg, Throwable t )
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	String locInfo = stack[ 3 ].getClassName() + "." + stack[ 3 ].getMethodName() + "()";
		// The throwable goes into the record so the formatter prints its trace after the message
		// line.
		logger.log( Level.FINE, locInfo + "  [" + msg + "]", t );
	}
	
	@Override
	public void logError( String msg )
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	String locInfo = stack[ 3 ].getClassName() + "." + stack[ 3 ].getMethodName() + "()";
		logger.log( Level.SEVERE, locInfo + "  [" + msg + "]" );
	}
	
	@Override
	public void logError( String msg, Throwable t )
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	String locInfo = stack[ 3 ].getClassName() + "." + stack[ 3 ].getMethodName() + "()";
		logger.log( Level.SEVERE, locInfo + "  [" + msg + "]", t );
	}
	
	@Override
	public void logInfo( String msg )
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	String locInfo = stack[ 3 ].getClassName() + "." + stack[ 3 ].getMethodName() + "()";
		logger.log( Level.INFO, locInfo + "  [" + msg + "]" );
	}
	
	@Override
	public void logInfo( String msg, Throwable t )
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    	String locInfo = stack[ 3 ].getClassName() + "." + stack[ 3 ].getMethodName() + "()";
		logger.log( Level.INFO, locInfo + "  [" + msg + "]", t );
	}
	
	/**
	 * Member data
	 */
	private static CLogger instance = null;
	private static Logger logger = null;
	private static FileHandler handler = null; 
}
