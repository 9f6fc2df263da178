/*
 * Uploads local files to S3 and downloads S3 objects to local paths through presigned URLs that
 * expire 20 minutes after they are built. The constructor calls the web service's /awsk endpoint
 * and parses the reply into accessKey. putFile and getFile then pack that key into credentials,
 * ask CS3Service for a signed PUT or GET URL, and hand the transfer to a CRestS3Service. Both
 * transfer methods log exceptions instead of throwing, return true only on a completed transfer,
 * and shut down the CRestS3Service in a finally block.
 */
package com.briratro.android.utility.s3;

import android.content.Context;

import com.briratro.android.data.CDataManager;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.CAmazonKeyParser;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

// Uploads files to and downloads files from S3 through signed URLs.
// It uses CDataManager.getServiceUrl to get the service URL and then calls /awsk to get the accessKey
// which is used to sign the put and get urls.
public class CFMS3Utility 
{
	private ILogger logger = null;
	/**
	 * Set only by getAmazonAccessKeyFromWebService and stays null until a response is parsed
	 * successfully.
	 */
	private String accessKey = null;
	private String secretKey = null;
	private Context context = null;
	private CDataManager dataManager = null;
	
	public CFMS3Utility(Context context)
	{
		this.context = context;
		logger = CLogger.getInstance(context);
		dataManager = CDataManager.getInstance(context);
		
		// The key is fetched during construction so that putFile and getFile can sign URLs right
		// away; if this call fails, the failure is only logged and accessKey stays null.
		getAmazonAccessKeyFromWebService();		
	}
	
	public String getAccessKey()
	{
		return accessKey;
	}
	
	// Calls the web service to get the amazon access key.
	public void getAmazonAccessKeyFromWebService()
	{
		try
		{
			String accessKeyUrl = dataManager.getServiceUrl() + "/awsk";
			RESTClient client = new RESTClient(context);
			XMLResponse response = client.doGetXmlSecureUrl(accessKeyUrl);
			// A missing body and a non-200 status are both failures. The auth check runs first, so
			// a response that fails authorisation and also demands an upgrade leads only to the
			// secure logout. Returning here leaves accessKey unchanged.
			if(response.getResponseBody() == null || response.getStatusCode() != 200)
			{
				if(!response.isAuthStatus())
				{
					logger.logError("web service authorisation has failed");
					dataManager.doSecureLogout();
				}
				else if(response.isMustUpgrade())
				{
					logger.logError("client forced to upgrade");
					dataManager.doLogoutForForcedUpgrade();
				}				
				
				return;
			}
			
			CAmazonKeyParser amazonKeyParser = new CAmazonKeyParser(context);
			accessKey = amazonKeyParser.parse(response.getResponseBody());
		}
		catch(Exception e)
		{
			// All errors, network ones included, end here without reaching the caller;
			// getAccessKey returning null is the only sign of failure.
			logger.logError("Exception caught",e);
		}		
	}
	
	public boolean putFile(String bucketName, String destinationFileName, File sourceFile)
	{
		boolean success = false;
		CAWSCredentials credentials = new CAWSCredentials(accessKey,secretKey);
		CS3Bucket bucket =  new CS3Bucket(bucketName);
		Calendar expiryDate = Calendar.getInstance();
		// The expiry uses the device clock, so a call at 10:00 gives a URL valid until 10:20.
		expiryDate.add(Calendar.MINUTE, 20);
		Date theDate = expiryDate.getTime();			
		
		CS3Object obj = null;
		CRestS3Service restS3Service = new CRestS3Service(context);			
		try
		{			
			obj = new CS3Object(bucket, sourceFile,context);
			CS3Service s3Service = new CS3Service(context);
			// Signing uses the object's metadata map, the same map that putObjectWithSignedUrl
			// later turns into request headers.
			String putUrl = s3Service.createSignedPutUrl(bucket.getName(),destinationFileName,obj.getMetadataMap(),credentials,theDate,false);
			
			// True only for a 2xx reply from S3.
			success = restS3Service.putObjectWithSignedUrl(putUrl,obj);
		}
		catch (Exception e)
		{
			logger.logError("Exception",e);
		}
		finally 
		{
			try
			{
				restS3Service.doCleanup();
				// Closing the object's stream releases the source file opened by the CS3Object
				// constructor.
				obj.getDataInputStream().close();
		    } 
		    catch (Exception e)
		    {
		    	logger.logError("Exception",e);
		    }
		}		
		
		return success;
	}
	
	public boolean getFile(String bucketName, String sourceFileName, String destinationFileName)
	{
		boolean success = false;
		CAWSCredentials credentials = new CAWSCredentials(accessKey,secretKey);
		CS3Bucket bucket =  new CS3Bucket(bucketName);
		Calendar expiryDate = Calendar.getInstance();
		expiryDate.add(Calendar.MINUTE, 20);
		Date theDate = expiryDate.getTime();
		
		CS3Object obj = null;
		CRestS3Service restS3Service = new CRestS3Service(context);
		FileOutputStream fileOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try
		{
			CS3Service s3Service = new CS3Service(context);
			String getUrl = s3Service.createSignedGetUrl(bucket.getName(),sourceFileName,credentials,theDate,false);

			obj = restS3Service.getObjectWithSignedUrlImpl(getUrl);
			
			bufferedInputStream = new BufferedInputStream(obj.getDataInputStream());
			
			File destinationFile = new File(destinationFileName);
			File parentDir = new File(destinationFile.getParentFile().getAbsolutePath());
			// Parent directories are created only when the file does not exist yet. createNewFile
			// does nothing for an existing file, and FileOutputStream truncates it, so an old
			// download is overwritten.
			if(!destinationFile.exists())
			{
				parentDir.mkdirs();
			}
			
			destinationFile.createNewFile();
			fileOutputStream = new FileOutputStream(destinationFile);
			
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			// Copies up to 1024 bytes per read. A 2500-byte object might arrive as 1024, 1024 and
			// 452 bytes followed by -1. Success is set only on reaching -1, so an exception
			// partway through leaves it false.
			while(true)
			{
				bytesRead = bufferedInputStream.read(buffer); 
				if(bytesRead == -1)
				{
					success = true;
			        break;
				}
			      
				fileOutputStream.write(buffer,0,bytesRead);
			}
		}
		catch (CS3ServiceException e)
		{
			logger.logError("S3ServiceException",e);
		}
		catch (Exception e)
		{
			logger.logError("Exception",e);
		}
		finally
		{
			try
			{		
				// The sync comes before the close, so the written bytes reach storage while the
				// descriptor is still valid.
				if(fileOutputStream != null) fileOutputStream.getFD().sync();
				if(obj != null) obj.closeDataInputStream();		
				if(fileOutputStream != null) fileOutputStream.close();
				if(bufferedInputStream != null) bufferedInputStream.close();
				restS3Service.doCleanup();
		    } 
		    catch (Exception e)
		    {
		    	logger.logError("Exception closing streams",e);
		    }			
		}
		
		return success;
	}
}
