/*
 * Maps Profile objects to and from rows of the profiles table over the shared
 * DatabaseHandler.database connection, pairing a build-values step for writes with a load-row step
 * for reads, as the overlay handler does. Queries can fetch one profile by id, all profiles or
 * those of one type, the enabled ones of a type, or the set of app packages of type 1 profiles.
 * Deletes take a set of ids and leave the overlays table untouched.
 */
package ck.billgo.overlay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ProfilesTableHandler {
     private static ProfilesTableHandler sProfilesTableHandler = null;
     /**
      * Captured from the first getInstance call only and used to decode stored app icons.
      */
     private static Context mContext;
	 
     public static ProfilesTableHandler getInstance(Context c) {

    	 if(sProfilesTableHandler == null){
    		 mContext = c;
    		 sProfilesTableHandler = new ProfilesTableHandler();
    	 }
 		return sProfilesTableHandler;
 	 }
       
  	/**
  	 * The id column is left out, so insert gets an autoincrement id and update keeps the existing
  	 * one.
  	 */
  	private ContentValues buildContentValues(Profile p){
  		ContentValues values = new ContentValues();
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_TYPE, p.getType());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_TITLE, p.getTitle());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_PACKAGE, p.getAppPackage());	
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_ICON, Utils.convertDrawableToByteArray(p.getAppIcon()));	
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_ON_OFF, p.isOn());	
  		return values;	
  	}
 
	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, for example when another profile
	 * already uses the title, since profile_name is UNIQUE.
	 */
	public int insert(Profile p) {
		ContentValues values = buildContentValues(p);
		long insertId = DatabaseHandler.database.insert(OverlaysSQLiteOpenHelper.TABLE_PROFILES, null, values);
		return (int)insertId;			
	}
	
	public void update(Profile p){
		ContentValues values = buildContentValues(p);
		String where = OverlaysSQLiteOpenHelper.COLUMN_ID
				+ " = '" + p.getId() + "'";
		// Rewrites every column of the row with this id; the number of rows changed is ignored.
		DatabaseHandler.database.update(OverlaysSQLiteOpenHelper.TABLE_PROFILES,
				values, where, null);
	}
	
	public Profile queryByProfileId(int id) { 
 		String where = OverlaysSQLiteOpenHelper.COLUMN_ID
				+ " = '" + id + "'";
 		Cursor cursor = DatabaseHandler.database.query(
 				OverlaysSQLiteOpenHelper.TABLE_PROFILES, null,
				where, null, null, null, OverlaysSQLiteOpenHelper.COLUMN_ID+" ASC");
 		// No row with this id gives null.
 		Profile p = null;
 		if (cursor.moveToFirst())
 			p = loadBaseProfile(cursor);
 		cursor.close();
 		return p;
 	}
	/**
	 * ProfileType.ALL drops the where clause; any other value keeps only rows of that type,
	 * ordered by id.
	 */
	public ArrayList<Profile> query(int type) {
		ArrayList<Profile> profilesList = new ArrayList<Profile>();
 		String where = null;
 		if(type != ProfileType.ALL)
 			where = OverlaysSQLiteOpenHelper.COLUMN_TYPE
				+ " = '" + type + "'";
 		Cursor cursor = DatabaseHandler.database.query(
 				OverlaysSQLiteOpenHelper.TABLE_PROFILES, null,
				where, null, null, null, OverlaysSQLiteOpenHelper.COLUMN_ID+" ASC");
 		cursor.moveToFirst();
 		while (!cursor.isAfterLast()) {
 			Profile profile = loadBaseProfile(cursor);
			profilesList.add(profile);
			cursor.moveToNext();
 		}
    	cursor.close();
		return profilesList;
 	}
	
	public ArrayList<Profile> getEnabledProfiles(int type) {
		ArrayList<Profile> profilesList = new ArrayList<Profile>();
 		// Only rows of the given type whose on_off is 1 match; an empty result gives an empty
 		// list.
 		String where = OverlaysSQLiteOpenHelper.COLUMN_TYPE
				+ " = '" + type + "' AND "+ OverlaysSQLiteOpenHelper.COLUMN_ON_OFF
				+ " = '" + 1 + "'";
 		Cursor cursor = DatabaseHandler.database.query(
 				OverlaysSQLiteOpenHelper.TABLE_PROFILES, null,
				where, null, null, null, OverlaysSQLiteOpenHelper.COLUMN_ID+" ASC");
 		cursor.moveToFirst();
 		while (!cursor.isAfterLast()) {
 			Profile profile = loadBaseProfile(cursor);
			profilesList.add(profile);
			cursor.moveToNext();
 		}
    	cursor.close();
		return profilesList;
 	}
	
	public HashSet<String> getProfilesPackages(boolean onlyEnabled) {
		HashSet<String> packages = new HashSet<String>();
 		String where;
 		// Both branches keep only type 1 rows, and onlyEnabled also requires on_off to be 1.
 		// Profiles that share a package yield one entry, since the result is a set.
 		if(onlyEnabled)
 			where = OverlaysSQLiteOpenHelper.COLUMN_TYPE
				+ " = '" + 1 + "' AND "+ OverlaysSQLiteOpenHelper.COLUMN_ON_OFF
				+ " = '" + 1 + "'";
 		else
 			where = OverlaysSQLiteOpenHelper.COLUMN_TYPE
 				+ " = '" + 1 + "'";
 		Cursor cursor = DatabaseHandler.database.query(
 				OverlaysSQLiteOpenHelper.TABLE_PROFILES, null,
				where, null, null, null, OverlaysSQLiteOpenHelper.COLUMN_ID+" ASC");
 		cursor.moveToFirst();
 		while (!cursor.isAfterLast()) {
 			Profile profile = loadBaseProfile(cursor);
			packages.add(profile.getAppPackage());
			cursor.moveToNext();
 		}
    	cursor.close();
		return packages;
 	}
	
	/**
	 * Fills a Profile from the current cursor row by column name; the caller positions and closes
	 * the cursor.
	 */
	private Profile loadBaseProfile(Cursor cursor){
 		Profile p = new Profile();
		p.setId(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_ID)));
		p.setType(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_TYPE)));
		p.setTitle(cursor.getString(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_TITLE)));
		p.setAppPackage(cursor.getString(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_PACKAGE)));
		p.setAppIcon(Utils.convertByteArrayToDrawable(mContext, cursor, OverlaysSQLiteOpenHelper.COLUMN_PROFILE_ICON));
		p.setOn(Utils.getBoolean(cursor, OverlaysSQLiteOpenHelper.COLUMN_ON_OFF));
 		return p;
 	 }

	public void delete(HashSet<Integer> ids) {

		// Builds the id list the same way as the overlay delete: ids 2 and 5 give IN (2,5), and an
		// empty set runs nothing. Overlays of these profiles stay until deleteByProfilesId is
		// called with the same set.
		if (ids.size() > 0) {
			String idsStr = "";
			Iterator<Integer> itr = ids.iterator();
			while (itr.hasNext())
				idsStr = idsStr + itr.next() + ",";
			idsStr = idsStr.substring(0, idsStr.length() - 1);

			String deleteSql = "DELETE FROM "
					+ OverlaysSQLiteOpenHelper.TABLE_PROFILES 
					+ " WHERE "+OverlaysSQLiteOpenHelper.COLUMN_ID + " IN (" + idsStr + ")";

			DatabaseHandler.database.execSQL(deleteSql);
		}
	}
	
	
}
