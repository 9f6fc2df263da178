/*
 * Reads and writes files in the app's private storage through a Context, using one shared
 * instance. Each write opens the named file, either replacing its content (createFile) or adding
 * to its end (appendData), then flushes and closes it in a finally block. Any IOException is
 * logged and the method returns false, and a failed flush or close also turns a success into
 * false. All write and delete methods are synchronized on the instance, so their calls run one at
 * a time; readObject is not synchronized. An object stored by the first createFile is read back by
 * readObject through Java serialization.
 */
package com.briratro.android.storage.filesys;

import android.content.Context;

import com.briratro.android.utility.logging.CLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CFileAccessor implements IFileAccessor {

    private static CFileAccessor _instance = null;

    /**
     * Creates the instance on first call; the class-level lock stops two threads that arrive
     * together from each building their own instance.
     */
    public static synchronized CFileAccessor Instance() {

        if (_instance == null) {

            _instance = new CFileAccessor();
        }

        return _instance;
    }

    @Override
    public synchronized boolean createFile(final Context context, final String fileName, final Object data) {
        boolean result = false;
        ObjectOutput out = null;

        try {

            final FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            final OutputStream buffer = new BufferedOutputStream(fos);
            out = new ObjectOutputStream(buffer);
            out.writeObject(data);
            result = true;
        }
        catch (final IOException e) {

            CLogger.getInstance(context).logError("FileAccessor CreateFile failed:" + e.getLocalizedMessage());
        }
        finally {

            // Closing the object stream also closes the buffered stream and the file stream
            // beneath it.
            if (out != null) {

                try {
                    // The flush pushes bytes still held in the buffer to the file; if it or the
                    // close fails, the result is false even though writeObject returned normally.
                    out.flush();
                    out.close();
                } catch (final IOException closeException) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized boolean createFile(final Context context, final String fileName) {

        boolean result = false;
        FileOutputStream fileOutputStream = null;

        try {

            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fileOutputStream != null) {

                result = true;
            }
        }
        catch (final IOException e) {
            CLogger.getInstance(context).logError("FileAccessor CreateFile failed:" + e.getLocalizedMessage());
        }
        finally {

            if (fileOutputStream != null) {

                try {

                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (final IOException closeE) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized boolean createFile(final Context context, final String fileName, final InputStream buffer) {

        boolean result = false;
        FileOutputStream  fos = null;
        byte[] dataBlock = new byte[8192];
        int bytes = 0;

        try {

            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            while ((bytes = buffer.read(dataBlock)) >= 0) {

                fos.write(dataBlock, 0, bytes);
            }

            result = true;
        }
        catch (final IOException e) {
            CLogger.getInstance(context).logError("FileAccessor CreateFile failed:" + e.getLocalizedMessage());
        }
        finally {

            if (fos != null) {

                try {

                    fos.flush();
                    fos.close();

                } catch (final IOException closeE) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized boolean appendData(final Context context, final String fileName, final byte[] data) {

        boolean result = false;
        FileOutputStream fos = null;

        try {

            fos = context.openFileOutput(fileName, Context.MODE_APPEND);
            fos.write(data);

            result = true;
        }
        catch (final IOException e) {
            CLogger.getInstance(context).logError("FileAccessor AppendData failed:" + e.getLocalizedMessage());
        }
        finally {

            if (fos != null) {

                try {

                    fos.flush();
                    fos.close();

                } catch (final IOException closeE) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized boolean appendData(final Context context, final String fileName, final InputStream buffer) {

        boolean result = false;
        FileOutputStream fos = null;
        byte[] dataBlock = new byte[8192];
        int bytes = 0;

        try {

            fos = context.openFileOutput(fileName, Context.MODE_APPEND);

            while ((bytes = buffer.read(dataBlock)) >= 0) {

                fos.write(dataBlock, 0, bytes);
            }
            result = true;
        }
        catch (final IOException e) {
            CLogger.getInstance(context).logError("FileAccessor AppendData failed:" + e.getLocalizedMessage());
        }
        finally {

            if (fos != null) {

                try {

                    fos.flush();
                    fos.close();

                } catch (final IOException closeE) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized boolean deleteFile(final Context context, final String fileName) {

        boolean result = false;

        try {

            context.deleteFile(fileName);
            result = true;
        }
        catch (final Exception ex) {
            CLogger.getInstance(context).logError("FileAccessor DeleteFile Failed:" + ex.getLocalizedMessage());
        }

        return result;
    }

    @Override
    public Object readObject(final Context context, final String fileName) {

        Object result = null;

        ObjectInput input = null;
        InputStream file = null;

        try {

            file = context.openFileInput(fileName);
            final InputStream buffer = new BufferedInputStream(file);
            input = new ObjectInputStream(buffer);

            result = input.readObject();
        }
        catch (final Exception ex) {

            CLogger.getInstance(context).logError("FileAccessor ReadObject Failed:" + ex.getLocalizedMessage());
        }
        finally {

            // Once the object stream exists, closing it also closes the file stream; only when it
            // could not be built is the file stream closed directly. Errors on close are ignored
            // because the result has already been read.
            if (input != null) {

                try {
                    input.close();
                }
                catch (final Exception closeE) {
                }
            }
            else if (file != null) {

                try {
                    file.close();
                }
                catch (final Exception closeE) {
                }
            }
        }

        return result;
    }
}
