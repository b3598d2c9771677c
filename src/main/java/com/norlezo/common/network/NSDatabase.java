/*
 * Manages an on-device SQLite file that holds a Location table copied from the app's assets plus
 * two app-owned tables, StoredLocations (ranked locations) and AppWidgets (widget records). The
 * static initialize must run first: it sets the shared sDatabasePath, then either copies the asset
 * when the file is missing or adds any missing app table when it exists. Each instance method then
 * does one job: it opens mDatabase through the OpenHelper, runs one query or write, and closes it
 * again in a finally block, so no connection stays open between calls. Most methods swallow errors
 * and return empty results, null or defaults.
 */
package com.norlezo.common.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norlezo.common.model.DBWidgetItem;
import com.norlezo.common.model.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A light wrapper around our internal database
 */

public class NSDatabase {
	/**
	 * Tag for the Log calls in initialize and OpenHelper.
	 */
	private static final String TAG = "NSDatabase";

	/**
	 * Serves as both the asset name that configureDatabase copies and the file name that
	 * OpenHelper opens, so the two must match; SQLite ignores the extension.
	 */
	private static final String DATABASE_NAME = "IDNorleZo.3gp";
	/**
	 * SQLiteOpenHelper compares this with the file's user_version: it calls onCreate when the file
	 * reports 0 and onUpgrade when it reports less than this.
	 */
	private static final int DATABASE_VERSION = 1;

    /**
     * Every column is not null, which is why insertLocation stores empty strings for a null State
     * or Country.
     */
    private static final String STORED_LOCATIONS_CREATE =
            "create table StoredLocations (Rnk integer not null, LocId text not null, City text not null, State text not null, Country text not null, Latitude real not null, Longitude real not null, IsAlertCity integer not null, IsLocked integer not null);" ;

    /**
     * NSWidgetId is not null, so createAppWidget stores "0" for a null id.
     */
    private static final String APP_WIDGET_CREATE =
            "create table AppWidgets (AppWidgetId integer not null, NSWidgetId text not null, Type text not null, AppId integer not null);" ;

    private static NSDatabase sDatabase;
    /**
     * Absolute path set by initialize and read by OpenHelper.configureDatabase and
     * OpenHelper.openDatabase; it is null until initialize has run.
     */
    private static String sDatabasePath;

    /**
     * closeAll sets this to null, after which openDatabase on this instance throws.
     */
    private OpenHelper openHelper;

    /**
     * Connection for the call in progress; closeDB nulls it after each data method, so it is
     * non-null only between an openDatabase and the next closeDB.
     */
    private SQLiteDatabase mDatabase;

    private Context context;

    /**
     * Opens for reading; methods that change rows call openDatabase(true) instead.
     */
    public void openDatabase() {
        openDatabase(false);
    }

    public void openDatabase(boolean isWriteable) {
        // getReadableDatabase normally returns the same writable connection and falls back to
        // read-only only when the file cannot be written.
        if (isWriteable) mDatabase = openHelper.getWritableDatabase();
        else mDatabase = openHelper.getReadableDatabase();
    }

    private NSDatabase(SQLiteDatabase database) {
		mDatabase = database;
	}

    public NSDatabase(Context context) {
        openHelper = new OpenHelper(context);
    }

    /**
     * Reports whether a connection came back. It leaves that connection open and ignores its
     * argument, and an exception from opening reaches the caller instead of producing false.
     */
    public boolean checkIfValid(Context context) {
        boolean retVal = false;
        openDatabase();
        if  (mDatabase != null) retVal = true;
        return retVal;
    }

    /**
     * Exceptions are swallowed so the data methods' finally blocks can call this even when opening
     * failed and mDatabase is null.
     */
    public void closeDB() {
        try {
            mDatabase.close();
            mDatabase = null;
        }
        catch (Exception ex) {}
    }

    /**
     * The two steps have separate try blocks, so a failure closing the connection still lets the
     * helper close.
     */
    public void closeAll() {
        try {
            mDatabase.close();
            mDatabase = null;
        }
        catch (Exception ex) {}

        try {
            openHelper.close();
            openHelper = null;
        }
        catch (Exception ex) {}
    }
	public static void initialize(Context context, OnDatabaseInitialized onDatabaseInitialized) {
		// Must be set before configureDatabase, which writes the asset to this path.
		sDatabasePath = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        OpenHelper openHelper = new OpenHelper(context);
		try {
            File databaseFile = new File(sDatabasePath);
            // The database file doesn't exist yet
            if (!databaseFile.exists()) {
                boolean retry = false;
                boolean notInitialized = true;
                // The loop makes one attempt, because success clears notInitialized and failure
                // sets retry. On failure the partial file is deleted and the callback is not
                // called, so the next initialize copies the file again.
                while (!retry && notInitialized) {
                    try {
                        openHelper.configureDatabase();
                        onDatabaseInitialized.onInitialized(true);
                        notInitialized = false;
                    }
                    catch (Exception ex) {
                        Log.i(TAG, "Attempting to uninstall database and reinstall in the case that the database is unreachable: " + ex.getMessage());
                        retry = true;
                        // Remove the previous database
                        context.deleteDatabase(DATABASE_NAME);
                    }
                }
            }
            else { //Database exists, initialize it.
                SQLiteDatabase db = null;
                Cursor cursor;

                try {
                    // Opening through the helper runs onCreate or onUpgrade first when the file's
                    // version calls for it.
                    db = openHelper.getReadableDatabase();

                    // A count of 0 means the file lacks the table, so it is created; a count of 1
                    // leaves it as is.
                    cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='StoredLocations'", null);
                    cursor.moveToFirst();
                    int count = cursor.getInt(0);
                    if (count <= 0){
                        db.execSQL(STORED_LOCATIONS_CREATE);
                    }
                }
                catch(Exception ex) {
                    // Stored locations table is unavailable, continue
                }
                // Runs even if the first check failed; if db stayed null, the call throws and is
                // caught, so this table is skipped too.
                try {
                    cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='AppWidgets'", null);
                    cursor.moveToFirst();
                    int count = cursor.getInt(0);
                    if (count <= 0){
                        db.execSQL(APP_WIDGET_CREATE);
                    }
                }
                catch(Exception ex) {
                    // App widgets table is unavailable, continue
                }

                // Reports success whatever the two table checks did.
                onDatabaseInitialized.onInitialized(true);
            }
		}
        catch (Exception ex) {
            // Do nothing
        }
        finally {
            if (openHelper != null) {
                try {
                    // Releases the connection opened for the checks; instances use their own
                    // helper.
                    openHelper.close();
                }
                catch (Exception e) {}
            }
        }
	}

    /**
     * appWidgetId is an int, so concatenating it cannot change the statement; an unknown id
     * deletes nothing.
     */
    public void removeAppWidget(int appWidgetId) {
        try {
            openDatabase(true);
            mDatabase.execSQL("delete from AppWidgets where AppWidgetId = " + appWidgetId);
        }
        catch (Exception ex) {
            // Do nothing
        }
        finally {
            closeDB();
        }
    }

    public void removeAllAppWidgets() {
        try {
            openDatabase(true);
            mDatabase.execSQL("delete from AppWidgets");
        }
        catch (Exception ex) {
            // Do nothing
        }
        finally {
            closeDB();
        }
    }

    /**
     * A null type breaks the not-null rule, and SQLiteDatabase.insert then returns -1 instead of
     * throwing, so no row is stored and no error is reported.
     */
    public void createAppWidget(int appWidgetId,String nsWidgetId,String type,int appId) {
        try {
            openDatabase(true);

            ContentValues values = new ContentValues();
            values.put("AppWidgetId",new Integer(appWidgetId));
            if (nsWidgetId == null) nsWidgetId = "0";
            values.put("NSWidgetId",nsWidgetId);
            values.put("Type",type);
            values.put("AppId",appId);

            mDatabase.insert("AppWidgets", null, values);
        }
        catch (Exception ex) {
            // Do nothing
        }
        finally {
            closeDB();
        }
    }

    /**
     * Reads by column position, so the cursor must select AppWidgetId, NSWidgetId, Type and AppId
     * in that order, as retrieveAllAppWidgets does.
     */
    public DBWidgetItem widgetFromCursor(Cursor c) {

        DBWidgetItem widgetItem = new DBWidgetItem();

        widgetItem.setAppWidgetId(c.getInt(0));
        widgetItem.setNsWidgetId(c.getString(1));
        widgetItem.setType(c.getString(2));
        widgetItem.setAppId(c.getInt(3));
        return widgetItem;
    }

    public ArrayList<DBWidgetItem> retrieveAllAppWidgets() {

        ArrayList<DBWidgetItem> widgets = new ArrayList();

        String sql = "SELECT AppWidgetId,NSWidgetId,Type,AppId FROM AppWidgets";
        Cursor cursor = null;

        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    widgets.add(widgetFromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // cursor is still null when the open or the query threw; the null-pointer
                // exception here is swallowed so closeDB still runs.
                cursor.close();
            } catch (Exception cex) {
            }
            closeDB();
        }

        return  widgets;
    }

    /**
     * Returns the first matching row as strings keyed by column name, e.g. id 7 gives AppWidgetId
     * "7". With no match or on error the map is empty, never null.
     */
    public HashMap<String,String> findWidgetByAppWidgetId(int appWidgetId) {
        HashMap<String,String> retMap = new HashMap<String,String>();
        String sql = "SELECT AppWidgetId,NSWidgetId,Type,AppId FROM AppWidgets WHERE AppWidgetId = " +appWidgetId;
        Cursor cursor = null;

        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                retMap.put("AppWidgetId",String.valueOf(cursor.getInt(0)));
                retMap.put("NSWidgetId",cursor.getString(1));
                retMap.put("Type",cursor.getString(2));
                retMap.put("AppId",String.valueOf(cursor.getInt(3)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception cex) {
            }
            closeDB();
        }

        return retMap;

    }

    public boolean isStoredLocationsEmpty() {
        // Defaults to true, so a missing table or a failed read reports empty; a count of 3 gives
        // false.
        boolean retVal = true;
        String sql = String.format("SELECT COUNT(*) FROM StoredLocations");
        Cursor cursor = null;

        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) retVal = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception cex) {
            }
            closeDB();
        }

        return retVal;
    }

	/**
	 * Drops the asset's Location table; findLocationByID and findLocationsLike then catch the
	 * failing query and return null and an empty list.
	 */
	public void removeWxCLocationsTable() {
		try {
			openDatabase(true);
			mDatabase.execSQL("drop table if exists Location");
		}
		catch (Exception ex) {
			// Do nothing
		}
		finally {
            closeDB();
		}
	}

	public void deleteStoredLocations() {
        try {
            openDatabase(true);
            mDatabase.execSQL("delete from StoredLocations");
        }
        catch (Exception ex) {
            // Do nothing
        }
        finally {
            closeDB();
        }
	}

    /**
     * order goes into Rnk and sets the row's place in retrieveLocations. IsAlertCity is always 0,
     * and a null LocId or City breaks the not-null rule, so insert returns -1 and stores nothing.
     */
    public void insertLocation(int order,Location location) {
        try {
            openDatabase(true);

            ContentValues values = new ContentValues();
            values.put("Rnk",new Integer(order));
            values.put("LocId",location.getLocationID());
            values.put("City",location.getCity());
            values.put("State",(location.getState() == null) ? "" : location.getState());
            values.put("Country",(location.getCountry() == null) ? "" : location.getCountry());
            values.put("Latitude",new Double(location.getLatitude()));
            values.put("Longitude",new Double(location.getLongitude()));
            values.put("IsAlertCity",new Integer(0));
            values.put("IsLocked",(location.isLocked()) ? new Integer(1) : new Integer(0));

            mDatabase.insert("StoredLocations", null, values);
        }
        catch (Exception ex) {
            // Do nothing
        }
        finally {
            closeDB();
        }
    }

	/**
	 * Reads by position: LocId, City, State, Country, Latitude, Longitude, then the lock flag,
	 * matching retrieveLocations' column list; the SELECT * queries depend on Location's columns
	 * falling in the same positions.
	 */
	private Location locationFromCursor(Cursor cursor) {
		Location location = new Location();
		int i = 0;

		location.setLocationID(cursor.getString(i++));
		location.setCity(cursor.getString(i++));
		location.setState(cursor.getString(i++));
		location.setCountry(cursor.getString(i++));
		// getFloat narrows the stored real to float precision.
		location.setLatitude(cursor.getFloat(i++));
		location.setLongitude(cursor.getFloat(i++));
		// Guarded, so a cursor whose seventh column is missing or unreadable still yields a
		// location, with setLocked never called.
		try {
			location.setLocked((cursor.getInt(i++) == 1) ? true  : false ) ;
		}
		catch (Exception e) {}

		return location;
	}

    public ArrayList<Location> retrieveLocations() {

        ArrayList<Location> locations = new ArrayList();;

        // Sorted by Rnk ascending: rows given orders 2, 0, 1 come back as 0, 1, 2 whatever their
        // insert order.
        String sql = String.format("SELECT LocId,City,State,Country,Latitude,Longitude,IsLocked FROM StoredLocations order by Rnk");
        Cursor cursor = null;

        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    locations.add(locationFromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception cex) {
            }
            closeDB();
        }

        return  locations;
    }

	public Location findLocationByID(String locationID) {
		Location location = null;

		String sql = "SELECT * FROM Location WHERE LocationID=?";
		Cursor cursor = null;

		try {
            openDatabase();
            // String.valueOf turns a null id into the text "null", which is then matched; only the
            // first row is returned, or null when none matches.
            cursor = mDatabase.rawQuery(sql, new String[] { String.valueOf(locationID) });
			if (cursor.moveToFirst()) {
				location = locationFromCursor(cursor);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				cursor.close();
			} catch (Exception cex) {
			}
            closeDB();
		}

		return location;
	}

	public List<Location> findLocationsLike(String searchPattern) {
		List<Location> locations = new ArrayList<Location>();
		String sql = "SELECT * FROM Location WHERE City LIKE ? ORDER BY City, State";
		Cursor cursor = null;

		try {
            openDatabase();
			// Prefix match: "Spr" becomes "Spr%", which matches any city starting with it,
			// case-insensitively for ASCII under SQLite's default LIKE; a % or _ in the input acts
			// as a wildcard.
			cursor = mDatabase.rawQuery(sql, new String[] { searchPattern + "%" });
			if (cursor.moveToFirst()) {
				do {
					Location location = locationFromCursor(cursor);
					locations.add(location);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception ex) {
		} finally {
            closeDB();
		}

		return locations;
	}
	private static class OpenHelper extends SQLiteOpenHelper {

		private Context mContext;

		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		/**
		 * Each statement has its own try, so a table that already exists does not stop the other
		 * one from being created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
            try {
			    db.execSQL(STORED_LOCATIONS_CREATE);
            }
            catch (Exception e) {}

            try {
                db.execSQL(APP_WIDGET_CREATE);
            }
            catch (Exception e) {}

		}

		/**
		 * Same as onCreate: it only adds missing tables and never alters or drops existing ones or
		 * their rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL(STORED_LOCATIONS_CREATE);
            }
            catch (Exception e) {}

            try {
                db.execSQL(APP_WIDGET_CREATE);
            }
            catch (Exception e) {}

		}

        /**
         * Installs the bundled city database (the Location table) from the app's assets.
         */
        public void configureDatabase() throws IOException {
            File databaseFile = new File(sDatabasePath);
            // The databases directory may not exist before the first database has been created.
            databaseFile.getParentFile().mkdirs();
            InputStream in = mContext.getAssets().open(DATABASE_NAME);
            OutputStream out = new FileOutputStream(databaseFile);
            byte[] buffer = new byte[8192];
            int length;
            // Copies up to 8192 bytes per pass until read returns -1 at the end of the stream.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
        }

        /**
         * Open the SQLiteDatabase
         *
         * @return SQLiteDatabase
         * @throws SQLException
         */
        public SQLiteDatabase openDatabase() throws SQLException {
            SQLiteDatabase retDatabase;
            try {
                try {
                    // Opens by path, so the helper's onCreate and onUpgrade do not run.
                    retDatabase = SQLiteDatabase.openDatabase(sDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
                }
                catch (SQLiteException e) {
                    Log.i(TAG, "Issue trying to open database: " + e.getMessage());

                    String exceptionMessage = e.getMessage();
                    // No message is present, give up on this attempt
                    if (exceptionMessage == null) {
                        // The rethrow lands in the outer catch, which still makes the delayed last
                        // attempt.
                        throw e;
                    }
                    // Open the database read-write and close it again before retrying
                    SQLiteDatabase dbTemp = SQLiteDatabase.openDatabase(sDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
                    dbTemp.close();

                    retDatabase = SQLiteDatabase.openDatabase(sDatabasePath, null, SQLiteDatabase.OPEN_READONLY);

                }
            }
            catch (Exception e) {
                Log.i(TAG, "Failed trying to correct DB open. Attempting to wait for 1 second and trying again: " + e.getMessage());
                // Wait a moment and see if that fixes the opening fail
                try {
                    // Pauses 1500 ms before a final read-only attempt, whose exception reaches the
                    // caller unchanged.
                    Thread.sleep(1500);
                }
                catch (Exception ex) {
                    Log.e(TAG, "Could not sleep while executing DB open failover: " + e.getMessage());
                }
                // Let's fire back up
                retDatabase = SQLiteDatabase.openDatabase(sDatabasePath, null, SQLiteDatabase.OPEN_READONLY);

            }
            return retDatabase;
        }

        public interface OnCreateDatabaseHandler {
            void onCreateComplete(boolean success);
        }
    }

	/**
	 * Called by initialize, and every call in this file passes true.
	 */
	public interface OnDatabaseInitialized {
		void onInitialized(boolean success);
	}

}
