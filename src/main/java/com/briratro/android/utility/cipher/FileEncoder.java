/*
 * Wraps streams in DES ciphers that are built once in the constructor from a fixed 8-byte key, so
 * that encrypt and decrypt reverse each other. Each public method relies on the ciphers the
 * constructor set up. encrypt and decrypt copy data through one shared buffer.
 */
package com.briratro.android.utility.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FileEncoder {
  /**
   * DESKeySpec takes the first 8 bytes of this array as the key, and the array holds exactly 8.
   */
  private static final byte[] key = new byte[]{
    'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'
  };
  
  private Cipher ecipher;
  private Cipher dcipher;
 
  /**
   * Both encrypt and decrypt reuse this buffer, and each read fills at most 1024 bytes of it.
   */
  private byte[] buf = new byte[1024];

  public FileEncoder(){
    DESKeySpec lKeySpec;
		try {
			lKeySpec = new DESKeySpec(key);
			SecretKeyFactory lKeyFactory = SecretKeyFactory
	                .getInstance("DES");

	        SecretKey lKey = lKeyFactory
	                .generateSecret(lKeySpec);
	        // A bare "DES" lets the provider choose its default mode and padding, so both ciphers
	        // are created the same way and each reverses the other.
	        ecipher = Cipher.getInstance("DES");
	        dcipher = Cipher.getInstance("DES");

	        ecipher.init(Cipher.ENCRYPT_MODE, lKey);
	        dcipher.init(Cipher.DECRYPT_MODE, lKey);
						
		} catch (Exception e) {
			System.err.println("Exception caught"+e);
		}
        
  }
  
  
  
 
  public void encrypt(InputStream in, OutputStream out) {
    try {
      
      OutputStream lOs = new CipherOutputStream (out, ecipher);
      
      int numRead = 0;
      // read returns -1 only at end of stream, so a 0-byte read loops again.
      while ((numRead = in.read(buf)) >= 0) {
        lOs.write(buf, 0, numRead);
      }
      lOs.flush ();
      // Closing the CipherOutputStream runs the cipher's final step, which writes the last padded
      // block, and it also closes out.
      lOs.close ();
    } catch (IOException e) {
    	System.err.println("Exception caught"+e);
    }     
  }
  public void decrypt(InputStream in, OutputStream out) {
    try {
      InputStream lIs = new CipherInputStream (in, dcipher);
      
      int numRead = 0;
      while ((numRead = lIs.read (buf)) >= 0) {
        out.write(buf, 0, numRead);
      }
      out.flush ();
      out.close ();
    } catch (IOException e) {
    	System.err.println("Exception caught"+e);
    }    
  }
  
  /**
   * Decryption happens lazily as the caller reads, using the same dcipher as decrypt. The caller
   * must close the returned stream.
   */
  public InputStream getDecryptedInputStream( InputStream in ){
	  return new CipherInputStream (in, dcipher);	  
  }
}
