/*
 * Holds one process-wide writable SQLite database: the first getInstacne call creates the helper
 * and opens it, and the table handlers use the static database field directly, so that call must
 * come first.
 */
package ck.billgo.overlay.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHandler {
	
	private static DatabaseHandler sDatabaseHandler = null;
	public static OverlaysSQLiteOpenHelper dbHelper;
	public static SQLiteDatabase database;
	
	public static DatabaseHandler getInstacne(Context c) {

		if(sDatabaseHandler == null){
			dbHelper = new OverlaysSQLiteOpenHelper(c.getApplicationContext());
			sDatabaseHandler = new DatabaseHandler();
			open();
		}
		return sDatabaseHandler;
	}
	
	public static void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}

}
