/*
 * Maps Overlay objects to and from rows of the overlays table over the shared
 * DatabaseHandler.database connection, which must already be open. Writes go through
 * buildContentValues and reads through loadBaseOverlay, so the two must list the same columns;
 * icons are stored as byte blobs and converted by Utils. Lookups can be by overlay id, by profile
 * id or over the whole table, and deletes can be by one overlay id or by a set of profile ids.
 */
package ck.billgo.overlay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Overlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class OverlaysTableHandler {
     private static OverlaysTableHandler sOverlaysTableHandler = null;
     /**
      * Set only on the first getInstance call and later used to turn stored icon bytes back into
      * drawables; contexts passed on later calls are ignored.
      */
     private static Context mContext;
     private static final String TAG = OverlaysTableHandler.class.getSimpleName();
	 
     public static OverlaysTableHandler getInstance(Context c) {

    	 if(sOverlaysTableHandler == null){
    		 mContext = c;
    		 sOverlaysTableHandler = new OverlaysTableHandler();
    	 }
 		return sOverlaysTableHandler;
 	 }
       
  	/**
  	 * The id column is left out, so insert gets a new autoincrement id and update never changes
  	 * the row's id.
  	 */
  	private ContentValues buildContentValues(Overlay o){
  		ContentValues values = new ContentValues();
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_ID, o.getProfileId());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_TYPE, o.getType());
  		
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_X, o.getLocationX());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_Y, o.getLocationY());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_X_LAND, o.getLocationXLand());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_Y_LAND, o.getLocationYLand());
  		
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_SIZE_WIDTH, o.getWidth());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_SIZE_HEIGHT, o.getHeight());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_SIZE_WIDTH_LAND, o.getWidthLand());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_SIZE_HEIGHT_LAND, o.getHeightLand());
  		
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_WIDGET_ID, o.getWidgetId());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_ICON, Utils.convertDrawableToByteArray(o.getIcon()));
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_BACKGROUND_COLOR, o.getBackgroundColor());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_TRANSPARENCY, o.getTransparency());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_CLICKABLE, o.isClickable());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_CLICK_ACTION, o.getClickAction());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_FORMAT, o.getFormat());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_TEXT_SIZE, o.getTextSize());
  		values.put(OverlaysSQLiteOpenHelper.COLUMN_TEXT_COLOR, o.getTextColor());
        values.put(OverlaysSQLiteOpenHelper.COLUMN_SHOW_ICON, o.isShowIcon());
        values.put(OverlaysSQLiteOpenHelper.COLUMN_SHOW_LABEL, o.isShowLabel());
        values.put(OverlaysSQLiteOpenHelper.COLUMN_ICON_SIZE, o.getIconSize());

  		return values;	
  	}
 
	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the long is cast
	 * to int for the caller.
	 */
	public int insert(Overlay overlay) {
		ContentValues values = buildContentValues(overlay);
		int insertedId = (int) DatabaseHandler.database.insert(OverlaysSQLiteOpenHelper.TABLE_OVERLAYS, null, values);
		if(insertedId!=-1)
			OLog.d(TAG, "An overlay has been inseted to DB, ID = "+ insertedId );
		return insertedId;		
	}
	
	public void update(Overlay o){
		ContentValues values = buildContentValues(o);
		// The quoted id is text, but the integer affinity of the id column still lets '5' match
		// row 5.
		String where = OverlaysSQLiteOpenHelper.COLUMN_ID
				+ " = '" + o.getId() + "'";
		// Every column of the matching row is overwritten; when no row has this id, r is 0 and
		// nothing is logged.
		int r = DatabaseHandler.database.update(OverlaysSQLiteOpenHelper.TABLE_OVERLAYS,
				values, where, null);
		if(r>0)
			OLog.d(TAG, "An overlay has been updated in DB, ID = "+ o.getId() );
	}
	
	/**
	 * Expects a row with this id to exist; at most one row can match because id is the primary
	 * key, so the ordering has no effect here.
	 */
	public Overlay queryByOverlayId(int id) { 
 		String where = OverlaysSQLiteOpenHelper.COLUMN_ID
				+ " = '" + id + "'";
 		Cursor cursor = DatabaseHandler.database.query(
 				OverlaysSQLiteOpenHelper.TABLE_OVERLAYS, null,
				where, null, null, null, OverlaysSQLiteOpenHelper.COLUMN_TYPE+" ASC");
 		cursor.moveToFirst();
 		Overlay overlay = loadBaseOverlay(cursor);
 		cursor.close();
 		return overlay;
 	}
	
	/**
	 * A profileId of -1 drops the where clause and returns every overlay; either way rows come
	 * sorted by type ascending, and no match gives an empty list because an empty cursor is
	 * already after last.
	 */
	public ArrayList<Overlay> queryByProfileId(int profileId) { 
		ArrayList<Overlay> overlayList = new ArrayList<Overlay>();
		String where = null;
		if(profileId != -1){
			where = OverlaysSQLiteOpenHelper.COLUMN_PROFILE_ID
					+ " = '" + profileId + "'";
		}
 		Cursor cursor = DatabaseHandler.database.query(
 				OverlaysSQLiteOpenHelper.TABLE_OVERLAYS, null,
				where, null, null, null, OverlaysSQLiteOpenHelper.COLUMN_TYPE+" ASC");
 		cursor.moveToFirst();
 		while (!cursor.isAfterLast()) {
 			Overlay overlay = loadBaseOverlay(cursor);
			overlayList.add(overlay);
			cursor.moveToNext();
 		}
    	cursor.close();
		return overlayList;
 	}
	
	
	/**
	 * Reads the row the cursor is positioned on and looks up each column by name, so the caller
	 * moves the cursor and closes it.
	 */
	private Overlay loadBaseOverlay(Cursor cursor){
 		Overlay overlay = new Overlay();
		overlay.setId(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_ID)));
		overlay.setProfileId(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_PROFILE_ID)));
		overlay.setType(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_TYPE)));
 		
		overlay.setLocationX(cursor.getFloat(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_X)));	
		overlay.setLocationY(cursor.getFloat(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_Y)));
		overlay.setLocationXLand(cursor.getFloat(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_X_LAND)));	
		overlay.setLocationYLand(cursor.getFloat(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_LOCATION_Y_LAND)));
		
		overlay.setWidth(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_SIZE_WIDTH)));
		overlay.setHeight(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_SIZE_HEIGHT)));
		overlay.setWidthLand(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_SIZE_WIDTH_LAND)));
		overlay.setHeightLand(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_SIZE_HEIGHT_LAND)));
		
		overlay.setWidgetId(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_WIDGET_ID)));
		// Icon bytes are decoded with the context saved by getInstance.
		overlay.setIcon(Utils.convertByteArrayToDrawable(mContext, cursor, OverlaysSQLiteOpenHelper.COLUMN_ICON));
		overlay.setBackgroundColor(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_BACKGROUND_COLOR)));
		overlay.setTransparency(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_TRANSPARENCY)));
		overlay.setClickable(Utils.getBoolean(cursor, OverlaysSQLiteOpenHelper.COLUMN_CLICKABLE));
		overlay.setClickAction(cursor.getString(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_CLICK_ACTION)));
		overlay.setFormat(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_FORMAT)));
		overlay.setTextSize(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_TEXT_SIZE)));
		overlay.setTextColor(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_TEXT_COLOR)));
		overlay.setShowIcon(Utils.getBoolean(cursor, OverlaysSQLiteOpenHelper.COLUMN_SHOW_ICON));
		overlay.setIconSize(cursor.getInt(cursor.getColumnIndex(OverlaysSQLiteOpenHelper.COLUMN_ICON_SIZE)));
		overlay.setShowLabel(Utils.getBoolean(cursor, OverlaysSQLiteOpenHelper.COLUMN_SHOW_LABEL));
		
		return overlay;
 	 }

	public void delete(int id) {

		// id is an int, so concatenating it into the SQL gives a plain number such as id = 12.
		String deleteSql = "DELETE FROM "
				+ OverlaysSQLiteOpenHelper.TABLE_OVERLAYS 
				+ " WHERE "+OverlaysSQLiteOpenHelper.COLUMN_ID + " = " + id;

		// A failing statement is printed and swallowed, so callers are not told; the debug line is
		// logged even when no row had this id.
		try {
			DatabaseHandler.database.execSQL(deleteSql);
			OLog.d(TAG, "An overlay has been deleted from DB, ID = "+ id );
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteByProfilesId(HashSet<Integer> mSelectedProfiles) {
		// An empty set skips the delete entirely, which also keeps the SQL from ending in IN ().
		if (mSelectedProfiles.size() > 0) {
			String idsStr = "";
			Iterator<Integer> itr = mSelectedProfiles.iterator();
			while (itr.hasNext())
				idsStr = idsStr + itr.next() + ",";
			// For ids 3 and 7 the loop builds "3,7," and this cut leaves "3,7", giving IN (3,7);
			// the set's iteration order decides the list order, which does not matter to IN.
			idsStr = idsStr.substring(0, idsStr.length() - 1);

			String deleteSql = "DELETE FROM "
					+ OverlaysSQLiteOpenHelper.TABLE_OVERLAYS 
					+ " WHERE "+OverlaysSQLiteOpenHelper.COLUMN_PROFILE_ID + " IN (" + idsStr + ")";

			DatabaseHandler.database.execSQL(deleteSql);
		}
	}
	
	
}
