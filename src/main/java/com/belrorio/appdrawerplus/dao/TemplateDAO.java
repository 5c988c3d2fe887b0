package com.belrorio.appdrawerplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.AppHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Functions for managing CRUD operations in Templates table
 */
public class TemplateDAO {
	private DBHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	
	/**
	 * The order of these columns does not matter, because cursorToTemplate looks up each column by
	 * name.
	 */
	public static String[] mAllColumns = {"_id",
			"package_name", "status",
			"position", "notification",
			"app_name", "group_id" };
	
	public static final String TAG = "TemplateDAO";
	@SuppressWarnings("unused")
	private Context mContext;
	
	
	/**
	 * The database is opened at construction, so every method can be called without a separate
	 * open().
	 */
	public TemplateDAO(Context context) {
		mDbHelper = new DBHelper(context);
		
		mContext = context;
		
		// open() declares java.sql.SQLException, so the call has to be wrapped. On that exception
		// mDatabase stays null.
		try {
			open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void open() throws SQLException {
		mDatabase = mDbHelper.getWritableDatabase();
	}
	
	public void close() {
		mDbHelper.close();
		mDatabase.close();
	}
	
	/**
	 * Creates a new Template
	 * @param packageName name of package in Package Manager
	 * @param status status of Template, 1 = enabled, 0 = disabled
	 * @param position of group in grid, starts from 0 (top-left) and goes on
	 * @param notification 1 if app checks for notifications for this Template, 0 otherwise
	 * @param appName Label of the app in Package Manager
	 * @param groupId numeric id of Group this Template belongs to
	 * @return newly created Template
	 */
	public Template createTemplate(String packageName, int status,
			long position, int notification, String appName, long groupId) {

		ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("status", status);
        values.put("position", position);
        values.put("notification", notification);
        values.put("app_name", appName);
        values.put("group_id", groupId);
		
        // If the insert fails it returns -1. The query below then matches no row, and
        // cursorToTemplate returns null for the empty cursor, so the caller gets null.
        long insertId = mDatabase.insert("templates", null, values);
        
        Cursor cursor = mDatabase.query("templates",
            mAllColumns, "_id = " + insertId, null, null, null,
            null);
        // cursorToTemplate reads the current row, so the cursor must first be moved onto the
        // single inserted row.
        cursor.moveToFirst();
		Template newTemplate = cursorToTemplate(cursor);
		cursor.close();
		
		return newTemplate;
	}
	
	/**
	 * Updates a single integer field and the group id of the Template with
	 * the provided id
	 * @param val desired new value of column
	 * @param id id of the Template to update
	 * @param column name of column to update
	 * @param groupId new group id of the Template
	 */
	public void updateTemplate(int val, long id, String column,
			long groupId) {
		// The column name goes straight into the SQL, so it must be one of mAllColumns or execSQL
		// throws.
		String sql = "UPDATE templates SET " + column + " = "
				+ String.valueOf(val) + ", group_id = "
				+ String.valueOf(groupId) + " WHERE _id = "
				+ String.valueOf(id);
		// execSQL returns nothing, so the caller cannot tell whether any row had that id.
		mDatabase.execSQL(sql);
	}

	
	/**
	 * Updates a single long field and the group id of the Template with
	 * the provided id
	 * @param val desired new value of column
	 * @param id id of the Template to update
	 * @param column name of column to update
	 * @param groupId new group id of the Template
	 */
	public void updateTemplate(long val, long id, String column,
			long groupId) {
		// This is the long overload of the method above, picked when val is a long such as a grid
		// position. The same rule about column applies.
		String sql = "UPDATE templates SET " + column + " = "
				+ String.valueOf(val) + ", group_id = "
				+ String.valueOf(groupId) + " WHERE _id = "
				+ String.valueOf(id);
		mDatabase.execSQL(sql);
	}

	
	/**
	 * Update a package's name i.e. the text under all the apps that use this
	 * package
	 * @param appName of package in Package Manager
	 * @param packageName name of package in Package Manager
	 * @return number of rows affected
	 */
	public int updateAppName(String appName, String packageName) {
		// New value for one column
	    ContentValues values = new ContentValues();
	    values.put("app_name", appName);

	    // Which rows to update, based on the package name
	    String selection = "package_name = ?";
	    String[] selectionArgs = { packageName };

	    // This is 0 when no Template has the package, and more than 1 if several rows share it.
	    int count = mDatabase.update(
	    		"templates",
	    		values,
	    		selection,
	    		selectionArgs);
	    
	    return count;
	}
	
	/**
	 * Updates all fields of the provided Template
	 * @param id id of Template to update
	 * @param packageName name of package in Package Manager
	 * @param status status of Template, 1 = enabled, 0 = disabled
	 * @param position of group in grid, starts from 0 (top-left) and goes on
	 * @param notification 1 if app checks for notifications for this Template, 0 otherwise
	 * @param appName Label of the app in Package Manager
	 * @param groupId numeric id of Group this Template belongs to, -1 for none
	 * @return number of rows affected
	 */
	public int updateTemplate(long id, String packageName, int status,
			long position, int notification, String appName, long groupId) {
	    ContentValues values = new ContentValues();
	    values.put("package_name", packageName);
	    values.put("status", status);
	    values.put("position", position);
	    values.put("notification", notification);
	    values.put("app_name", appName);
	    values.put("group_id", groupId);

	    // Which row to update, based on the ID
	    String selection = "_id = ?";
	    String[] selectionArgs = { String.valueOf(id) };

	    // This is 0 when no row has the given id.
	    return mDatabase.update(
	    		"templates",
	    		values,
	    		selection,
	    		selectionArgs);
	    
	}
	
	/**
	 * Updates a single integer field of all the templates
	 * @param val desired new value of column
	 * @param column name of column to update
	 */
	public void updateAllTemplates(int val, String column) {
		// There is no WHERE clause, so every row in the table gets the same value.
		String sql = "UPDATE templates SET " + column + " = "
				+ String.valueOf(val);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Updates a single integer field of all the templates having the provided
	 * group id
	 * @param val desired new value of column
	 * @param column name of column to update
	 * @param groupId group id of all templates to update
	 */
	public void updateAllTemplates(int val, String column, long groupId) {
		String sql = "UPDATE templates SET " + column + " = "
				+ String.valueOf(val) + " WHERE group_id = "
				+ String.valueOf(groupId);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Deletes the specified Template
	 * @param template Template to delete
	 */
	public void deleteTemplate(Template template) {
		// A null Template is ignored rather than treated as an error.
		if (template == null) {
			return;
		}
		
		long id = template.get_id();
		
		// Only the row with this _id is removed. Other rows with the same package name stay.
		mDatabase.delete("templates", "_id = " + id, null);
	}
	
	/**
	 * Deletes all the templates in the DB
	 */
	public void deleteAllTemplates() {
		mDatabase.execSQL("DELETE FROM templates");
	}
	
	/**
	 * Deletes all the templates in the DB having the specified group id
	 * @param groupId group id of all templates to delete
	 */
	public void deleteAllTemplates(long groupId) {
		String sql = "DELETE FROM templates WHERE group_id = "
				+ String.valueOf(groupId);
		mDatabase.execSQL(sql);
	}

	/**
	 * All templates in the DB sorted by status and name / package name
	 * @return List of Templates
	 */
	public List<Template> getAllTemplates() {
		List<Template> templates = new ArrayList<Template>();
		
		// Enabled rows (status 1) come before disabled ones. Names then sort ignoring case, with
		// package name breaking ties. For example, enabled "zoom" comes before disabled "Alarm",
		// and "apple" sorts next to "Apple".
		String query = "SELECT * FROM templates ORDER BY status DESC , app_name COLLATE NOCASE , package_name";

		Cursor cursor = mDatabase.rawQuery(query, null);
		
	    // On an empty table, moveToFirst fails and isAfterLast is true, so the loop is skipped and
	    // an empty list is returned.
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	Template template = cursorToTemplate(cursor);
	    	
	    	templates.add(template);
	    	
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return templates;
	}
	
	/**
	 * Returns all the templates if their count is equal to that of the
	 * installed launchable packages and all of them are still installed,
	 * which is a hint that nothing has changed
	 * @param context used to get the PackageManager
	 * @return list of Templates if app DB is unchanged, or null otherwise; also
	 * returns null when an exception is raised
	 */
	public List<Template> getAllTemplatesIfUnchanged(Context context) {
		try {
			List<Template> templates = new ArrayList<Template>();
			
			PackageManager pm = context.getPackageManager();
			
			int numberOfTemplates = this.getTemplatesCount();
			// An empty table counts as changed, so callers rebuild the list from PackageManager.
			if (numberOfTemplates <= 0) {
				return null;
			}
			
			// The app's own package is not subtracted, since refreshInstalledApplications stores it
			// too. For example, 40 launchable packages need exactly 40 Templates to pass.
			int numberOfInstalledPackages = AppHelper
					.getInstalledPackagesCount(pm, true, false);
			
			// Equal counts alone would miss one app being uninstalled while another is installed.
			// The per-row check below catches the uninstalled one.
			if (numberOfTemplates != numberOfInstalledPackages) {
				return null;
			}
			
			String query = "SELECT * FROM templates ORDER BY status DESC , app_name COLLATE NOCASE , package_name";
			
			Cursor cursor = mDatabase.rawQuery(query, null);
			
		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    	Template template = cursorToTemplate(cursor);
		    	
		    	// Check Template is still installed
		    	if (!AppHelper.isPackageInstalled(template.getPackage_name(), pm)) {
		    		// The cursor is closed before the early return.
		    		cursor.close();
		    		return null;
		    	}
		    	
		    	templates.add(template);
		    	
		    	cursor.moveToNext();
		    }
		    cursor.close();
			
			return templates;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Templates belonging to the selected group in the DB & whose status = 1,
	 * ordered by position/name/package
	 * @param context used to get the PackageManager
	 * @param groupId Group ID
	 * @return List of Templates in the provided Group
	 */
	public List<Template> getAllEnabledTemplates(Context context, long groupId) {

		List<Template> templates = new ArrayList<Template>();
		
		PackageManager pm = context.getPackageManager();
		
		// With status fixed to 1 by the WHERE clause, ordering by status has no effect, so
		// position is the effective first sort key.
		String query = "SELECT * FROM templates WHERE status = 1  AND group_id = "
				+ String.valueOf(groupId)
				+ " ORDER BY status DESC , position, app_name COLLATE NOCASE , package_name";
		
		Cursor cursor = mDatabase.rawQuery(query, null);
		
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	Template template = cursorToTemplate(cursor);
	    	
	    	String appName = template.getApp_name();
	    	// The label is read again from PackageManager, so the shown name follows the current
	    	// label. This value is not written back to the table.
	    	try {
				appName = pm.getApplicationLabel(pm.getApplicationInfo(template
						.getPackage_name(), 0)).toString();
			} catch (Exception e1) {
				// Keep the stored name
			}
			template.setApp_name(appName);
	    	
	    	templates.add(template);
	    	
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
		return templates;
	}
	
	/**
	 * Checks if the provided package name already exists in the database
	 * @param packageName New app's package name to check
	 * @return True if the app already exists in the Templates table
	 */
	public boolean appExists(String packageName) {
	
		String[] columns = { "_id" };
	    String selection = "package_name = ?";
	    String[] selectionArgs = { packageName };
	    
	    Cursor cursor = mDatabase.query(
	    		"templates",
	    		columns,
	    		selection,
	    		selectionArgs, null, null, null);
		
		// This is true when at least one row has the package name. Duplicate rows also give true.
		boolean exists = (cursor.moveToFirst() && cursor.getCount() != 0);
		
		cursor.close();
		
		return exists;
	}
	
	/**
	 * Checks if the provided package exists in the database as an ENABLED app
	 * @param packageName New app's package name to check
	 * @return True if the app already exists in the Templates table as ENABLED
	 */
	public boolean enabledAppExists(String packageName) {

		String[] columns = {"_id"};
	    // Only rows whose status is exactly 1 count, so a disabled row gives false.
	    String selection = "package_name = ? AND status = 1";
	    String[] selectionArgs = { packageName };

	    Cursor cursor = mDatabase.query(
	    		"templates",
	    		columns,
	    		selection,
	    		selectionArgs, null, null, null);
		
		boolean exists = (cursor.moveToFirst() && cursor.getCount() != 0);
		
		cursor.close();
		
		return exists;
	}
	
	/**
	 * Returns number of Templates in the template table
	 * @return number of rows in the Templates table
	 */
	public int getTemplatesCount() {
		String query = "SELECT COUNT(*) FROM templates";
		Cursor cursor = mDatabase.rawQuery(query, null);
		
		// COUNT(*) always returns one row, so an empty table yields 0 rather than an empty cursor.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		
		return count;
	}
	
	/**
	 * Returns number of Templates whose status is 1 i.e. enabled Templates
	 * @return number of Templates whose status is 1
	 */
	public int getEnabledTemplatesCount() {
		
		String query = "SELECT COUNT(*) FROM templates WHERE status = 1 ";
		Cursor cursor = mDatabase.rawQuery(query, null);
		
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		
		return count;
	}
		
	/**
	 * Returns number of Templates whose status is 1 i.e. enabled Templates in
	 * the provided group
	 * @param groupId given group ID
	 * @return number of enabled Templates in the provided group
	 */
	public int getEnabledTemplatesCount(long groupId) {
		
		// A groupId of -1 counts enabled Templates that belong to no group.
		String query = "SELECT COUNT(*) FROM templates WHERE status = 1  AND group_id = "
				+ String.valueOf(groupId);
		Cursor cursor = mDatabase.rawQuery(query, null);
		
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		
		return count;
	}
	
	/**
	 * Reloads all launchable packages from PackageManager DB and adds new ones
	 * i.e. sync installed apps with Templates in the app DB
	 * @param context used to get the PackageManager
	 * @return list of all Templates that rely on installed packages,
	 * or an empty list if there were issues extracting packages
	 */
	public List<Template> refreshInstalledApplications(Context context) {

		List<Template> templates = new ArrayList<Template>();
		
		try {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> packages = pm
					.getInstalledApplications(0);

			for (ApplicationInfo packageInfo : packages) {
				
				// Only packages with a launch intent become Templates. Packages that cannot be
				// started from a launcher are skipped.
				if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
					
					// If the label cannot be read, the empty name is what gets stored or updated.
					String appName = "";
					
					try {
						appName = pm.getApplicationLabel(packageInfo)
								.toString();
					} catch (Exception e) {
						// Fall back to an empty name
					}
					
					// New apps are added disabled (status 0), at position 0, without notifications
					// and with group -1, meaning none.
					if (!this.appExists(packageInfo.packageName)) {
						createTemplate(
								packageInfo.packageName, 0,
								0L,
								0, appName,
								-1L);

					} else {
						// Refresh the stored name of an existing Template
						this.updateAppName(appName, packageInfo.packageName);
					}
					
				}
			}
			
			// The table is read again after the inserts, so new rows are included and the list is
			// in getAllTemplates order.
			templates = this.getAllTemplates();
			// Check Templates against installed packages list and delete orphans
			List<Template> tempList = new ArrayList<Template>(templates);
			for (Template template : tempList) {
				if (!AppHelper.isPackageInstalled(template.getPackage_name()
						, pm)) {
					this.deleteTemplate(template);
					templates.remove(template);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After an exception, this list is empty if the failure came before the reread, otherwise
		// it is the list as pruned so far.
		return templates;
	}
	
	/**
	 * Helper method to generate a Template from its cursor in the table
	 * @param cursor in the Templates table
	 * @return new Template object based on cursor data
	 */
	private Template cursorToTemplate(Cursor cursor) {
		
		// A null or empty cursor yields null, which createTemplate passes on when its insert
		// matched nothing.
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		
		Template template = new Template();
		
		try {
			// _id is required and a cursor without it yields null. The other columns are optional,
			// and any missing one leaves the Template's default value.
			int columnIndex = cursor.getColumnIndex("_id");
	    	// Get template ID
			if (columnIndex != -1) {
		    	long id = cursor.getLong(columnIndex);
		    	template.set_id(id);
			} else {
				return null;
			}
	    	
			columnIndex = cursor.getColumnIndex("package_name");
			if (columnIndex != -1) {
		    	String packageName = cursor.getString(columnIndex);
				template.setPackage_name(packageName);
			}
	    	
			columnIndex = cursor.getColumnIndex("status");
			if (columnIndex != -1) {
		    	int status = cursor.getInt(columnIndex);
				template.setStatus(status);
			}
	    	
			columnIndex = cursor.getColumnIndex("position");
			if (columnIndex != -1) {
		    	long position = cursor.getLong(columnIndex);
				// The position column is stored through setIndex.
				template.setIndex(position);
			}
	    	
			columnIndex = cursor.getColumnIndex("notification");
			if (columnIndex != -1) {
				int notification = cursor.getInt(columnIndex);
				template.setNotification(notification);
			}
	    	
			columnIndex = cursor.getColumnIndex("app_name");
			if (columnIndex != -1) {
		    	String app_name = cursor.getString(columnIndex);
				template.setApp_name(app_name);
			}
	    	
			columnIndex = cursor.getColumnIndex("group_id");
			if (columnIndex != -1) {
				long group_id = cursor.getLong(columnIndex);
				template.setGroup_id(group_id);
			}
		} catch (Exception e) {
    		// The Template is still returned, holding only the fields read before the exception.
    		e.printStackTrace();
		}
	    
		return template;
	}
}
