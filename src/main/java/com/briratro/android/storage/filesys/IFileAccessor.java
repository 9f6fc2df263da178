/*
 * Declares file operations on named files reached through a Context: create or replace, append,
 * delete, and read back a stored object, with writes and deletes reporting success as a boolean.
 */
package com.briratro.android.storage.filesys;

import android.content.Context;

import java.io.InputStream;

public interface IFileAccessor {

  boolean createFile( Context ctx, String fileName, Object data);
  boolean createFile( Context ctx, String fileName);
  boolean createFile( Context ctx, String callId, InputStream stream );
  boolean appendData(Context ctx, String callId, byte[] data);
  boolean appendData(Context ctx, String callId, InputStream data);
  boolean deleteFile( Context ctx, String fileName);
  Object readObject( Context ctx, String fileName );
}
