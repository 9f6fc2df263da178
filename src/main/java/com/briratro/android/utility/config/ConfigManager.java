/*
 * Loads key-value settings from an app asset into a Properties table once per process and serves
 * them by key. getInstance builds the single instance on its first call. The constructor tries the
 * plaintext asset first. Only when opening that asset throws does it open the encrypted asset and
 * read it through FileEncoder's decrypting stream.
 */
package com.briratro.android.utility.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.briratro.android.utility.cipher.FileEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager implements IConfigManager {
  private Properties properties = null;
  private static ConfigManager instance = null;
  private static String CONFIG_FILE_PLAINTEXT = "Sprite.config";
  private static String CONFIG_FILE_ENCRYTPED = "Sprite.config.enc";
  
  private ConfigManager( Context context ){    
    InputStream lIinputStream  = null;
  try {
	Resources resources = context.getResources();
    AssetManager assetManager = resources.getAssets();
    // AssetManager.open throws IOException when the asset is absent, and swallowing it here lets
    // the encrypted fallback run.
    try{
    	lIinputStream = assetManager.open(CONFIG_FILE_PLAINTEXT);    
    }catch(IOException ie){
    }
    
    // fall back to the encrypted config when no plaintext one is bundled
    if( lIinputStream==null ){
	    InputStream lIs = assetManager.open(CONFIG_FILE_ENCRYTPED);
	    FileEncoder fe = new FileEncoder();
	    lIinputStream = fe.getDecryptedInputStream(lIs);
    }

	properties = new Properties();
    // The decrypted bytes must be in properties format, for example "timeout=30" on its own line.
    properties.load(lIinputStream);
  } catch( Exception e ){
	  System.err.println( "Exception loading properties - "+e );
  }finally{
	  try{
		  // If both opens failed, lIinputStream is still null here, and the exception from close
		  // is caught just below.
		  lIinputStream.close();
	  }catch( Exception e ){
		  System.err.println( "Exception closing stream - "+e );
	  }
  }
  
  }
  
  /**
   * The context is used only on the first call, and later calls return the same instance whatever
   * they pass.
   */
  public static synchronized ConfigManager getInstance( Context context ){
    if( instance == null ){
      instance = new ConfigManager( context );
    }
    
    return instance;
  }

  @Override 
  public boolean getBool(String iKey) {
    // get returns null for a missing key, and new Boolean(null) is false. Only "true" in any
    // letter case gives true, so "yes" gives false.
    String lValue = ( ( String )properties.get( iKey ) );
    return new Boolean( lValue );
  }

  @Override 
  public int getInt(String iKey) {
    String lValue = ( ( String )properties.get( iKey ) );
    // For a missing key, new Integer(null) throws NumberFormatException, and so does a value with
    // spaces such as " 42".
    return new Integer( lValue );
  }

  @Override 
  public String getString(String iKey) {
    return ( ( String )properties.get( iKey ) );
  }
}
