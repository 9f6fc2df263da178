package com.briratro.android.utility.config;

/*
 **	USE THIS INTERFACE TO GET THE APPLICATION INFORMATION FROM THE
 **	SPRITE.CONFIG FILE. THIS ENABLES US TO TEST AND DEBUG EASIER. JUST 
 **	CHANGE THE PROPERTIES FILE AND RUN THE APP.
 */
public interface IConfigManager {
  /**
   * Typed lookups by property key, all reading the same config entries.
   */
  public boolean getBool( String iKey );
  public int getInt( String iKey );
  public String getString( String iKey );
}
