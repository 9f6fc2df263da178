package com.briratro.android.data.model;

/**
 * Status of the downloadable POI database as read by PoiDbStatusParser. Fields whose element is
 * absent stay null.
 */
public class CPoiDbStatus {
	private String amazonBucket;
	/**
	 * "AVAILABLE" when the file can be downloaded.
	 */
	private String status;
	private String fileName;

	public String getAmazonBucket() {
		return amazonBucket;
	}
	public void setAmazonBucket(String amazonBucket) {
		this.amazonBucket = amazonBucket;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
