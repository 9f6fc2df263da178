package com.briratro.android.ui.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CUser;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;
import com.briratro.android.utility.s3.CFMS3Utility;

import java.io.File;
import java.util.Date;

/**
 * Uploads the application's log files (CLogger's "tracking.<n>.log") to S3 for inspection.
 * Each file goes to bucket LOG_BUCKET under the key "<login>_<yyyyMMddHHmmss UTC>_<file name>"
 * ("<login>_" only when a user is logged in).
 * Stops at the first failed file. The outcome is only logged: the callers close their dialog as
 * soon as the task starts and show nothing afterwards.
 */
public class LogUploaderAsynTask extends AsyncTask<Context, Void, Void>
{
	// Not a DNS-compliant name (upper case, "_"), so the signed URL is path-style.
	private static final String LOG_BUCKET = "FM_LOGS";
	// The folder CLogger writes to (CLogger names it the same way).
	private static final String LOG_FOLDER = "/data/data/com.briratro.android/log";
	private static final String LOG_FILE_PATTERN = "tracking\\.[0-9]+\\.log";

	@Override
	protected Void doInBackground(Context... params)
	{
		Context context = params[0];
		ILogger logger = CLogger.getInstance(context);

		String keyPrefix = DateUtils.dateToUtcTimeStamp(new Date()) + "_";
		CUser user = CDataManager.getInstance(context).getUser();
		if (user != null && user.getLogin() != null && user.getLogin().length() > 0)
		{
			keyPrefix = user.getLogin() + "_" + keyPrefix;
		}

		boolean success = false;
		File[] files = new File(LOG_FOLDER).listFiles();
		if (files != null)
		{
			CFMS3Utility s3Utility = new CFMS3Utility(context);
			for (int i = 0; i < files.length; i++)
			{
				if (!files[i].getName().matches(LOG_FILE_PATTERN))
				{
					continue;
				}
				String key = keyPrefix + files[i].getName();
				success = s3Utility.putFile(LOG_BUCKET, key, files[i]);
				logger.logInfo("Upload of log file " + files[i].getName() + " as " + LOG_BUCKET + "/" + key
					+ (success ? " succeeded" : " failed"));
				if (!success)
				{
					break;
				}
			}
		}

		logger.logInfo("Log upload " + (success ? "completed" : "failed"));
		return null;
	}
}
