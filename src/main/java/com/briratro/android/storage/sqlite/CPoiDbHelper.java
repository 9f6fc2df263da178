package com.briratro.android.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briratro.android.data.model.CPoi;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.ArrayList;
import java.util.Date;

public class CPoiDbHelper
{	
	/**
	 * Opens poi.db at DB_VERSION. onCreate and onUpgrade do nothing, so no tables are created or
	 * migrated here. Every query in this class expects the POI and LAST_POI_SYNC tables to exist
	 * already in the file.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper 
	{
		public DBOpenHelper(Context context, String name, int version)
		{
			super(context, name, null, version);
		}

        @Override
        public void onCreate(SQLiteDatabase db) 
        {  
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) 
        {
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
        	super.onOpen(db);
        }
        
	}
	
	/**
	 * Order matters. Every read maps cursor index n to columns[n], and every write uses columns[n]
	 * as the key. For example, index 9 is "latt" and is read with getDouble. Reordering this array
	 * silently shifts every field.
	 */
	private String[] columns = { "poi_id", "object_id", "name", "address",
			"contact_name", "contact_number", "notes", "type", "geoData",
			"latt", "long", "poi_type_name" };

    public static final int DB_VERSION = 1;
    public static final String DB_POI_TABLE = "POI";
    public static final String DB_NAME = "poi.db";
    
    private final DBOpenHelper dbOpenHelper;
    private SQLiteDatabase db;
	
	ILogger logger = null;
	private Context context = null;
	
	/**
	 * Constructor
	 */
	public CPoiDbHelper(Context context)
	{
		// Creating the helper does not touch the file. The database is only opened by
		// openDatabase.
		dbOpenHelper = new DBOpenHelper(context, DB_NAME, DB_VERSION);
		logger = CLogger.getInstance(context);
		this.context = context;
	}
	
	/**
	 * Returns if the database is opened or not
	 * @return True if opened else returns false
	 */
	public boolean openDatabase() 
	{
		boolean ret = false;
		try
		{
			// On failure db is left null. Every later call then fails, so openDatabase must return
			// true before any query or write.
			db = dbOpenHelper.getWritableDatabase();
			if (db!=null) ret = true;
		}
		catch(Exception e)
		{
			ret = false;
			db = null;
			logger.logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());				
		}
        return ret;
    }

	
	/**
	 * Returns null before a successful openDatabase and after closeDatabase.
	 */
	public SQLiteDatabase getDb() {
		return this.db;
	}
	
	/**
	 * Builds the placeholder list for a comma separated list of POI IDs
	 * and adds each ID to the given argument list
	 */
	private static String buildIdPlaceholders(String ids, ArrayList<String> args)
	{
		// A null list becomes the SQL literal NULL and adds no arguments.
		if (ids == null)
			return "NULL";
		// Blank entries are skipped, so "" or ",," gives an empty string. For example, " 5, ,7"
		// gives "?,?" and appends "5" and "7" to args. Values are appended after anything already
		// in args, so the caller must add arguments in the same order their placeholders appear in
		// the clause.
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(","))
		{
			String value = id.trim();
			if (value.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(",");
			sb.append("?");
			args.add(value);
		}
		return sb.toString();
	}
	
	public void closeDatabase() 
	{
		if (db != null)
		{
			/**
			 * Closes a database connection.
			 */
			db.close();
			// Clearing the field lets openDatabase reopen later and makes getDb report the closed
			// state.
			db = null;
		}
	}		
	
	/**
	 * Returns 10 POIs from queried database
	 * @param lastPOIID <b>int value</b> - Last POI ID
	 * @return <b>ArrayList<CPoi> object</b> - 10 POIs list
	 */
	public ArrayList<CPoi> get10POIsExcludeFavourite(int lastPOIID, String strfavoritePOIIDs)
	{	
		Cursor cursor = null;
		ArrayList<CPoi> lis_poi = null;
		try
		{				
			ArrayList<String> args = new ArrayList<String>();
			// Keyset paging: rows come back ordered by poi_id and capped at 10. To get the next
			// page, pass the largest poi_id of the previous page. lastPOIID is an int, so it can
			// be concatenated without quoting.
			String whereClause = "poi_id > " + lastPOIID + " and poi_id NOT IN (" + buildIdPlaceholders(strfavoritePOIIDs, args) + ")";
			
			cursor = db.query(
					DB_POI_TABLE, // Table Name 
					columns, // All Columns
					whereClause, // Where Clause
					args.toArray(new String[args.size()]), // Where Arguments
					null, // Group By
					null, // Having
					columns[0], // Order By
					"10" // Limit
					);
			
			// Returns an empty list when nothing matches. Null is returned only after an
			// SQLException. Other exceptions, including a null db, reach the caller.
			if(cursor != null){			
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				lis_poi = new ArrayList<CPoi>();
				CPoi cPoi;
				for (int i = 0; i < count; i++) 
				{ 
					cPoi = new CPoi();
					cPoi.setId(cursor.getInt(0));
					cPoi.setObjectId(cursor.getInt(1));
					cPoi.setName(cursor.getString(2));
					cPoi.setAddress(cursor.getString(3));
					cPoi.setContactName(cursor.getString(4));
					cPoi.setContactNumber(cursor.getString(5));
					cPoi.setNote(cursor.getString(6));
					cPoi.setPoiType(cursor.getInt(7));						
					cPoi.setPolygon(cursor.getString(8));
					cPoi.setLatitude(cursor.getDouble(9));
					cPoi.setLongitude(cursor.getDouble(10));
					cPoi.setPoiTypeName(cursor.getString(11));
					lis_poi.add(cPoi); 
					cursor.moveToNext(); 
				}
				cursor.close();
			}
		}
		catch(SQLException ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			lis_poi = null;
		}
		return lis_poi;
	}
	/**
	 * Returns 10 POIs from queried database According to POI Types
	 * @param lastPOIID <b>int value</b> - Last POI ID
	 * @return <b>ArrayList<CPoi> object</b> - 10 POIs list
	 */
	public ArrayList<CPoi> get10POIsExcludeFavourite(int lastPOIID, int poitype, String strfavoritePOIIDs)
	{	
		Cursor cursor = null;
		ArrayList<CPoi> lis_poi = null;
		try
		{				
			ArrayList<String> args = new ArrayList<String>();
			// Same paging as the other overload, with an added exact match on the type column.
			String whereClause = "poi_id > " + lastPOIID +
					  " and type = " + poitype +	" and poi_id NOT IN (" + buildIdPlaceholders(strfavoritePOIIDs, args) + ")";
			
			cursor = db.query(
					DB_POI_TABLE, // Table Name 
					columns, // All Columns
					whereClause, // Where Clause
					args.toArray(new String[args.size()]), // Where Arguments
					null, // Group By
					null, // Having
					columns[0], // Order By
					"10" // Limit
					);
			
			if(cursor != null){			
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				lis_poi = new ArrayList<CPoi>();
				CPoi cPoi;
				for (int i = 0; i < count; i++) 
				{ 
					cPoi = new CPoi();
					cPoi.setId(cursor.getInt(0));
					cPoi.setObjectId(cursor.getInt(1));
					cPoi.setName(cursor.getString(2));
					cPoi.setAddress(cursor.getString(3));
					cPoi.setContactName(cursor.getString(4));
					cPoi.setContactNumber(cursor.getString(5));
					cPoi.setNote(cursor.getString(6));
					cPoi.setPoiType(cursor.getInt(7));						
					cPoi.setPolygon(cursor.getString(8));
					cPoi.setLatitude(cursor.getDouble(9));
					cPoi.setLongitude(cursor.getDouble(10));
					cPoi.setPoiTypeName(cursor.getString(11));
					lis_poi.add(cPoi); 
					cursor.moveToNext(); 
				}
				cursor.close();
			}
		}
		catch(SQLException ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			lis_poi = null;
		}
		return lis_poi;
	}
	
	/**
	 *  Updates single POI to queried database
	 *  @param poi <b>CPoi object </b>- Poi object
	 * @return Boolean <b>true</b> if the POI details are updated to database successfully 
	 * else <b>false</b>
	 */
	public synchronized boolean updatePoi(CPoi poi)
	{	
		boolean retval = false;		
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(columns[1], poi.getObjectId());
			cv.put(columns[2], poi.getName());
			cv.put(columns[3], poi.getAddress());
			cv.put(columns[4], poi.getContactName());
			cv.put(columns[5], poi.getContactNumber());
			cv.put(columns[6], poi.getNote());
			cv.put(columns[7], poi.getPoiType());
			cv.put(columns[8], poi.getPolygon());
			cv.put(columns[9], poi.getLatitude());
			cv.put(columns[10], poi.getLongitude());
			cv.put(columns[11], poi.getPoiTypeName());
			
			// poi_id is left out of the values, so the id itself is never changed. An id with no
			// row updates nothing and returns false; no row is inserted.
			String whereClause = "poi_id=" + poi.getId();
			
			int updated = db.update(
					DB_POI_TABLE, // Table Name 
					cv, // Column Values 
					whereClause,null);
			
			if(updated > 0) 
				retval = true;
			else
				retval = false;
		}
		catch(Exception ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			retval = false;
		}		
		return retval;
	}
	
	
	/**
	 *  Inserts single POI to queried database
	 *  @param poi <b>CPoi object </b>- Poi object
	 * @return Boolean <b>true</b> if the POI details are inserted to database successfully 
	 * else <b>false</b>
	 */
	public synchronized boolean insertPoi(CPoi poi)
	{	
		boolean retval =false;		
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(columns[0], poi.getId());
			cv.put(columns[1], poi.getObjectId());
			cv.put(columns[2], poi.getName());
			cv.put(columns[3], poi.getAddress());
			cv.put(columns[4], poi.getContactName());
			cv.put(columns[5], poi.getContactNumber());
			cv.put(columns[6], poi.getNote());
			cv.put(columns[7], poi.getPoiType());
			cv.put(columns[8], poi.getPolygon());
			cv.put(columns[9], poi.getLatitude());
			cv.put(columns[10], poi.getLongitude());
			cv.put(columns[11], poi.getPoiTypeName());
			 
			
			// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be
			// inserted, for example on a constraint conflict. That case returns false here.
			long inserted = db.insert(DB_POI_TABLE, null, cv);		
			
			if(inserted > 0)
				retval = true;
			else
				retval = false;
			
		}
		catch(Exception ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			retval = false;
		}
		
		return retval;
	}

	/**
	 * Deletes a single POI 
	 * @param poiId <b>int value</b>
	 * @return Boolean <b>true</b> if the POI details are deleted from database successfully 
	 * else <b>false</b>
	 */
	public synchronized boolean deletePoi(int poiId)
	{	
		boolean retval = false;		
		try
		{		
			// Returns false both when the id is absent and when deletion fails.
			String whereClause = "poi_id=" + poiId ;
			int deleted = db.delete(DB_POI_TABLE, whereClause, null);
			
			if(deleted > 0) 
				retval = true;
			else
				retval = false;
		}
		catch(Exception ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			retval = false;
		}		
		return retval;
	}

	/**
	 * Returns 10 POIs from queried database
	 * @param lastPOIID <b>int value</b> - Last POI ID
	 * @param keyword <b>String value</b> - Keyword
	 * @return <b>ArrayList<CPoi> object</b> - 10 POIs list
	 */
	public ArrayList<CPoi> search10POIsExcludeFavourite(int lastPOIID, String keyword, String strfavoritePOIIDs)
	{	
		Cursor cursor = null;
		ArrayList<CPoi> lis_poi = null;
		try
		{
			ArrayList<String> args = new ArrayList<String>();
			// The keyword is added first because its LIKE placeholder comes before the NOT IN
			// placeholders. The % and _ characters inside the keyword act as wildcards. A null
			// keyword becomes "%null%".
			args.add("%" + keyword + "%");

			String whereClause = 
					  "poi_id > " + lastPOIID +	
					  " and " + columns[2] + " LIKE ?" + " and poi_id NOT IN (" + buildIdPlaceholders(strfavoritePOIIDs, args) + ")";
			
			cursor = db.query(
					DB_POI_TABLE, // Table Name 
					columns, // All Columns
					whereClause, // Where Clause
					args.toArray(new String[args.size()]), // Where Arguments
					null, // Group By
					null, // Having
					columns[0], // Order By
					"10" // Limit
					);
			
			if(cursor != null){			
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				lis_poi = new ArrayList<CPoi>();
				CPoi cPoi;
				for (int i = 0; i < count; i++) 
				{ 
					cPoi = new CPoi();
					cPoi.setId(cursor.getInt(0));
					cPoi.setObjectId(cursor.getInt(1));
					cPoi.setName(cursor.getString(2));
					cPoi.setAddress(cursor.getString(3));
					cPoi.setContactName(cursor.getString(4));
					cPoi.setContactNumber(cursor.getString(5));
					cPoi.setNote(cursor.getString(6));
					cPoi.setPoiType(cursor.getInt(7));						
					cPoi.setPolygon(cursor.getString(8));
					cPoi.setLatitude(cursor.getDouble(9));
					cPoi.setLongitude(cursor.getDouble(10));
					cPoi.setPoiTypeName(cursor.getString(11));
					lis_poi.add(cPoi); 
					cursor.moveToNext(); 
				}
				cursor.close();
			}
		}
		catch(SQLException ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			lis_poi = null;
		}
		return lis_poi;
	}

	/**
	 * Returns 10 POIs from queried database
	 * @param lastPOIID <b>int value</b> - Last POI ID
	 * @param poitype<b>int value</b>-Poi Type Filter
	 * @param keyword <b>String value</b> - Keyword
	 * @return <b>ArrayList<CPoi> object</b> - 10 POIs list
	 */
	public ArrayList<CPoi> search10POIsExcludeavourite(int lastPOIID, String keyword, int poitype, String strfavoritePOIIDs)
	{	
		Cursor cursor = null;
		ArrayList<CPoi> lis_poi = null;
		try
		{
			ArrayList<String> args = new ArrayList<String>();
			// Argument order must match placeholder order: LIKE first, then the favourite ids.
			args.add("%" + keyword + "%");

			String whereClause =   "poi_id > " + lastPOIID +	
								  " and type = " + poitype +	
								  " and "
								  + columns[2] + " LIKE ?" 
								  + " and poi_id NOT IN (" + buildIdPlaceholders(strfavoritePOIIDs, args) + ")";

		
			
			cursor = db.query(
					DB_POI_TABLE, // Table Name 
					columns, // All Columns
					whereClause, // Where Clause
					args.toArray(new String[args.size()]), // Where Arguments
					null, // Group By
					null, // Having
					columns[0], // Order By
					"10" // Limit
					);
			
			if(cursor != null){			
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				lis_poi = new ArrayList<CPoi>();
				CPoi cPoi;
				for (int i = 0; i < count; i++) 
				{ 
					cPoi = new CPoi();
					cPoi.setId(cursor.getInt(0));
					cPoi.setObjectId(cursor.getInt(1));
					cPoi.setName(cursor.getString(2));
					cPoi.setAddress(cursor.getString(3));
					cPoi.setContactName(cursor.getString(4));
					cPoi.setContactNumber(cursor.getString(5));
					cPoi.setNote(cursor.getString(6));
					cPoi.setPoiType(cursor.getInt(7));						
					cPoi.setPolygon(cursor.getString(8));
					cPoi.setLatitude(cursor.getDouble(9));
					cPoi.setLongitude(cursor.getDouble(10));
					cPoi.setPoiTypeName(cursor.getString(11));
					lis_poi.add(cPoi); 
					cursor.moveToNext(); 
				}
				cursor.close();
			}
		}
		catch(SQLException ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			lis_poi = null;
		}
		return lis_poi;
	}


	/**
	 * Returns POIs from queried database within the Reactangle formed by top-left and bottom-right coordinates
     * @param topleftx <b>float value</b> - the longitude value for top-left corner
	 * @param toplefty <b>float value</b> - the latitude value for top-left corner
	 * @param bottomrightx <b>float value</b> - the longitude value for bottom-right corner
	 * @param bottomrighty <b>float value</b> - the latitude value for bottom-right corner
     * @return <b>ArrayList<CPoi> object</b> - POIs list
	 */
	public ArrayList<CPoi> getPoisInReactangle(float topleftx, float toplefty, 
			float bottomrightx, float bottomrighty)
	{		
		Cursor cursor = null;
		ArrayList<CPoi> lis_poi = null;
		try
		{
			// All bounds are strict, so points lying exactly on an edge are excluded. This
			// requires toplefty > bottomrighty and topleftx < bottomrightx. For example, top-left
			// (x=-1, y=52) and bottom-right (x=1, y=51) match 51 < latt < 52 and -1 < long < 1. A
			// box whose x values are swapped matches nothing. There is no order or limit, so every
			// match is returned.
			String whereClause = columns[9] + " > " + bottomrighty +	
					  " and " + columns[9] + " < " + toplefty +	
					  " and " + columns[10] + " < " + bottomrightx +	
					  " and " + columns[10] + " > " + topleftx;
			
			cursor = db.query(
					DB_POI_TABLE, 
					columns, 
					whereClause,
					null, 
					null, 
					null, 
					null
					);
			
			if(cursor != null){			
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				lis_poi = new ArrayList<CPoi>();
				
				CPoi cPoi;
				for (int i = 0; i < count; i++) 
				{ 
					cPoi = new CPoi();
					cPoi.setId(cursor.getInt(0));
					cPoi.setObjectId(cursor.getInt(1));
					cPoi.setName(cursor.getString(2));
					cPoi.setAddress(cursor.getString(3));
					cPoi.setContactName(cursor.getString(4));
					cPoi.setContactNumber(cursor.getString(5));
					cPoi.setNote(cursor.getString(6));
					cPoi.setPoiType(cursor.getInt(7));						
					cPoi.setPolygon(cursor.getString(8));
					cPoi.setLatitude(cursor.getDouble(9));
					cPoi.setLongitude(cursor.getDouble(10));
					
					lis_poi.add(cPoi); 
					cursor.moveToNext(); 
				}
				cursor.close();
			}
		}
		catch(Exception ex)
		{	
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}		
		return lis_poi;
	}	
	
	/**
	 * Updates last sync time
	 * @param selectedDate <b>Date value</b>
	 */
	public void updateLastSyncTime(Date selectedDate)
	{	
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("timestamp", DateUtils.dateToUtcTimeStamp(selectedDate));
			
			// With no where clause this overwrites the timestamp in every row. If the table is
			// empty, nothing is written and no row is inserted.
			db.update("LAST_POI_SYNC", cv, null, null);					
		}
		catch(Exception ex)
		{
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}		
	}
	
	/**
	 * Retrieves last sync time
	 * @return <b>Date</b>
	 */
	public Date getLastSyncTime() 
	{	
		Cursor cursor = null;
		String strQry = "SELECT timestamp FROM LAST_POI_SYNC";
		Date ret = null;
		try
		{
			cursor = db.rawQuery(strQry,null);
			// Only the first row is read. An empty table makes getString throw, which is caught,
			// so null is returned.
			cursor.moveToFirst();
			ret = DateUtils.utcTimeStampToDate(cursor.getString(0));
			cursor.close();			
		}
		catch(Exception ex)
		{	
			if (cursor != null) cursor.close();
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}	
		return ret;
	}
	
	/**
	 * Returns Single CPoi object for the given ID
	 * @param poi_id <b>int value</b> - POI ID value of the POI to be returned
	 * @return CPoi <b>object</b> - Single POI item
	 */

	public CPoi getSinglePoi(int poi_id)
	{
		Cursor cursor = null;
		CPoi returnObj=null;
		try
		{	
			// A missing id makes the reads below throw. That is caught and null is returned, with
			// no broadcast, unlike the other methods.
			String condition = "poi_id = " + poi_id;
			
			cursor = db.query(
					DB_POI_TABLE, // Table Name 
					columns, 
					condition, // Where Clause
					null, // Where Arguments
					null, // Group By
					null, // Having
					null, // Order By
					null // Limit
			   );
			
			if(cursor != null){			
				cursor.moveToFirst();
				returnObj = new CPoi();
				returnObj.setId(cursor.getInt(0));
				returnObj.setObjectId(cursor.getInt(1));
				returnObj.setName(cursor.getString(2));
				returnObj.setAddress(cursor.getString(3));
				returnObj.setContactName(cursor.getString(4));
				returnObj.setContactNumber(cursor.getString(5));
				returnObj.setNote(cursor.getString(6));
				returnObj.setPoiType(cursor.getInt(7));						
				returnObj.setPolygon(cursor.getString(8));
				returnObj.setLatitude(cursor.getDouble(9));
				returnObj.setLongitude(cursor.getDouble(10));
				// This is a single-row lookup, so advancing the cursor has no further use.
				cursor.moveToNext(); 
			}
			cursor.close();
		}
		catch(Exception ex)
		{
			if (cursor != null) cursor.close();
			logger.logError("Exception caught", ex);
			returnObj = null;
		}
		return returnObj;
	}
}
