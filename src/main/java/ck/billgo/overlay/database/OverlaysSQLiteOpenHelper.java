/*
 * Defines the SQLite schema for profiles and the overlays that belong to them, and creates or
 * migrates it through the platform's SQLiteOpenHelper callbacks. The table handlers use these
 * column-name constants both to write ContentValues and to read cursors, so renaming one here
 * changes both sides at once. New installs get the full version 2 schema from onCreate, and older
 * files are brought up to it by onUpgrade.
 */
package ck.billgo.overlay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OverlaysSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * The id and type columns are shared by both tables; profile_id in overlays holds a profiles
	 * id.
	 */
	public static final String TABLE_PROFILES = "profiles";
	public static final String TABLE_OVERLAYS = "overlays";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PROFILE_TITLE = "profile_name";
	public static final String COLUMN_PROFILE_PACKAGE = "application_package";
	public static final String COLUMN_PROFILE_ICON = "application_icon";
	public static final String COLUMN_ON_OFF = "on_off";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PROFILE_ID = "profile_id";
	public static final String COLUMN_FORMAT = "format";
	public static final String COLUMN_BACKGROUND_COLOR = "background_color";
	public static final String COLUMN_TRANSPARENCY = "transparency";
	public static final String COLUMN_CLICKABLE = "clickable";
	public static final String COLUMN_CLICK_ACTION = "click_action";
	public static final String COLUMN_LOCATION_X = "location_x";
	public static final String COLUMN_LOCATION_Y = "location_y";
	public static final String COLUMN_LOCATION_X_LAND = "location_x_land";
	public static final String COLUMN_LOCATION_Y_LAND = "location_y_land";
	public static final String COLUMN_SIZE_WIDTH = "size_width";
	public static final String COLUMN_SIZE_HEIGHT = "size_height";
	public static final String COLUMN_SIZE_WIDTH_LAND = "size_width_land";
	public static final String COLUMN_SIZE_HEIGHT_LAND = "size_height_land";
	public static final String COLUMN_TEXT_SIZE = "text_size";
	public static final String COLUMN_TEXT_COLOR = "text_color";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_SHOW_ICON = "show_icon";
	public static final String COLUMN_ICON_SIZE = "icon_size";
	public static final String COLUMN_SHOW_LABEL = "show_label";
	public static final String COLUMN_WIDGET_ID = "widget_id";
	

	private static final String DATABASE_NAME = "overlays.db";
	/**
	 * Raising this makes the platform call onUpgrade with the old number, so each new column needs
	 * both a place in the create statement and an upgrade step.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String CREATE_TABLE_PROFILES = "create table "
			+ TABLE_PROFILES + "(" + COLUMN_ID
			+ " integer primary key autoincrement," + COLUMN_PROFILE_TITLE
			+ " text UNIQUE, " + COLUMN_PROFILE_PACKAGE
			+ " text, "+COLUMN_PROFILE_ICON+" blob, " + COLUMN_TYPE
			+ " integer, " + COLUMN_ON_OFF + " integer)";

	// Database creation sql statement
	private static final String CREATE_TABLE_OVERLAYS = "create table "
			+ TABLE_OVERLAYS + "(" + COLUMN_ID
			+ " integer primary key autoincrement," + COLUMN_PROFILE_ID
			+ " integer, " + COLUMN_TYPE + " integer, " 
			+ COLUMN_LOCATION_X + " REAL,"+COLUMN_LOCATION_X_LAND + " REAL,"
			+ COLUMN_LOCATION_Y + " REAL,"+COLUMN_LOCATION_Y_LAND + " REAL,"
			+ COLUMN_SIZE_WIDTH + " integer,"+COLUMN_SIZE_WIDTH_LAND+" integer,"+ COLUMN_SIZE_HEIGHT + " integer,"+COLUMN_SIZE_HEIGHT_LAND+" integer,"
		    + COLUMN_BACKGROUND_COLOR+" integer, "+COLUMN_TRANSPARENCY+" INTEGER, "+
			COLUMN_CLICKABLE+" integer, "+COLUMN_CLICK_ACTION+" text, "
			+ COLUMN_TEXT_SIZE + " integer, "
			+ COLUMN_TEXT_COLOR + " integer,"
			+ COLUMN_FORMAT + " integer,"
			+ COLUMN_SHOW_ICON + " integer,"
			+ COLUMN_WIDGET_ID + " integer, " 
			+ COLUMN_ICON + " blob," 
			+ COLUMN_ICON_SIZE + " integer, "  
			+ COLUMN_SHOW_LABEL + " integer)";
	

	public OverlaysSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PROFILES);
		db.execSQL(CREATE_TABLE_OVERLAYS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Files made before version 2 lack the last three overlay columns; ALTER TABLE adds them,
	    // and rows already present hold NULL in them.
	    if (oldVersion < 2) {
	    	db.execSQL("ALTER TABLE " + TABLE_OVERLAYS + " ADD COLUMN "+ COLUMN_ICON + " blob");
	    	db.execSQL("ALTER TABLE " + TABLE_OVERLAYS + " ADD COLUMN "+ COLUMN_ICON_SIZE + " integer");
	    	db.execSQL("ALTER TABLE " + TABLE_OVERLAYS + " ADD COLUMN "+ COLUMN_SHOW_LABEL + " integer");
	    }
	}

}
