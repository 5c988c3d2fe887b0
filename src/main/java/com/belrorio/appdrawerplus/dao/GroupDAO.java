/*
 * Reads and writes the groups table through one writable database that the constructor opens via
 * DBHelper; every method uses that handle, so close() must be the last call. Rows become Group
 * objects in cursorToGroup, which looks columns up by name. Deleting a group first sets status 0
 * on templates through a fresh TemplateDAO, then removes the group rows. Groups are listed by
 * their position column, optionally each with its enabled templates, and a count of enabled
 * templates per group is available.
 */
package com.belrorio.appdrawerplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.appdrawerplus.model.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupDAO {

    public static final String TAG = GroupDAO.class.getSimpleName();

    private DBHelper mDbHelper;
    private SQLiteDatabase mDatabase;
    private Context mContext;

    /**
     * Also serves DBHelper.checkDbIsValid as the exact column set a groups table must have, so
     * changing it changes which database files pass that check.
     */
    public static String[] mAllColumns = { DBHelper.COLUMN_GROUP_ID, DBHelper.COLUMN_GROUP_NAME, DBHelper.COLUMN_GROUP_DESCRIPTION, DBHelper.COLUMN_GROUP_COLOR, DBHelper.COLUMN_GROUP_INDEX, DBHelper.COLUMN_GROUP_ICON };

    public GroupDAO(Context context) {
        mContext = context;
        mDbHelper = new DBHelper(context);
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes both helper and database; the DAO cannot be used after this.
     */
    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Inserts the row and reads it back by the new id; if insert fails it returns -1, no row has
     * _id -1, and cursorToGroup returns null for the empty cursor.
     */
    public Group createGroup(String name, String description, String color, long index, String icon) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, icon);

        long insertId = mDatabase.insert(DBHelper.TABLE_GROUPS, null, values);
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS, mAllColumns, DBHelper.COLUMN_GROUP_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();

        Group newGroup = cursorToGroup(cursor);
        cursor.close();
        return newGroup;
    }

    /**
     * The column name and value are joined into the SQL text, and with no WHERE every group row is
     * set; updateAllGroups(0, "position") gives all groups position 0.
     */
    public void updateAllGroups(int value, String column) {
        String query = "UPDATE " + DBHelper.TABLE_GROUPS + " SET " + column + " = " + String.valueOf(value);
        mDatabase.execSQL(query);
    }

    /**
     * The int and long overloads build the same statement for one group id.
     */
    public void updateGroup(int value, long id, String column) {
        String query = "UPDATE " + DBHelper.TABLE_GROUPS + " SET " + column + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_GROUP_ID + " = " + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    public void updateGroup(long value, long id, String column) {
        String query = "UPDATE " + DBHelper.TABLE_GROUPS + " SET " + column + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_GROUP_ID + " = " + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    /**
     * Replaces every field of one group, binding the id as an argument; returns the number of rows
     * changed, 0 when no group has that id.
     */
    public int updateGroup(String name, String description, String color, long index, long id, String icon) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, icon);

        String whereClause = DBHelper.COLUMN_GROUP_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id) };

        return mDatabase.update(DBHelper.TABLE_GROUPS, values, whereClause, whereArgs);
    }

    public void deleteGroup(Group group) {
        // A null group is ignored.
        if (group == null) {
            return;
        }

        long groupId = group.getId();

        TemplateDAO templateDAO = new TemplateDAO(mContext);
        // Templates of this group get status 0 before the group row is deleted; their group_id
        // column is not changed.
        templateDAO.updateAllTemplates(0, DBHelper.COLUMN_TEMPLATE_STATUS, groupId);

        mDatabase.delete(DBHelper.TABLE_GROUPS, DBHelper.COLUMN_GROUP_ID + " = " + groupId, null);
    }

    public void deleteAllGroups() {
        TemplateDAO templateDAO = new TemplateDAO(mContext);
        // Resets template status through the overload without a group id before every group row is
        // removed.
        templateDAO.updateAllTemplates(0, DBHelper.COLUMN_TEMPLATE_STATUS);

        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_GROUPS);
    }

    public int getTemplatesCount(Group group) {
        if (group == null) {
            return 0;
        }

        long groupId = group.getId();

        // Counts only templates with status 1: a group with three templates, two of them at status
        // 1, gives 2.
        String sql = "SELECT COUNT(*) FROM " + DBHelper.TABLE_TEMPLATES + " WHERE " + DBHelper.COLUMN_TEMPLATE_GROUP_ID + " = " + groupId + " AND " + DBHelper.COLUMN_TEMPLATE_STATUS + " = 1 ";
        Cursor cursor = mDatabase.rawQuery(sql, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    public List<Group> getAllGroups() {
        List<Group> groups = new ArrayList<Group>();

        // Sorted by position ascending; SELECT * is fine because cursorToGroup finds columns by
        // name.
        String sql = "SELECT * FROM " + DBHelper.TABLE_GROUPS + " ORDER BY " + DBHelper.COLUMN_GROUP_INDEX;

        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null) {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // does not run and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);
                groups.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return groups;
    }

    public List<Group> getAllGroups(Context context, TemplateDAO templateDAO) {
        List<Group> groups = new ArrayList<Group>();

        String sql = "SELECT * FROM " + DBHelper.TABLE_GROUPS + " ORDER BY " + DBHelper.COLUMN_GROUP_INDEX;

        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);
                // Issues one extra query per group to attach that group's enabled templates.
                group.setTemplates(templateDAO.getAllEnabledTemplates(context, group.getId()));
                groups.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return groups;
    }

    public Group getGroupById(long id) {
        Cursor cursor = mDatabase.query(
                DBHelper.TABLE_GROUPS,
                mAllColumns,
                DBHelper.COLUMN_GROUP_ID + " = ?",
                new String[] { String.valueOf(id) },
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // An id with no row gives an empty cursor, so null is returned.
        Group group = cursorToGroup(cursor);
        cursor.close();
        return group;
    }

    /**
     * Returns the _id of the first group whose name matches exactly, or -1 when there is none.
     */
    public long groupExists(String name) {
        String[] columns = {DBHelper.COLUMN_GROUP_ID};
        long id = -1;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS, columns, DBHelper.COLUMN_GROUP_NAME + " = ?", new String[] { name }, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() != 0){
            id = cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ID));
        }
        cursor.close();
        return id;
    }

    /**
     * Maps the cursor's current row; a null or empty cursor, or one without an _id column, gives
     * null. Other absent columns leave their fields unset, and an exception while reading is
     * logged and the partly filled group returned.
     */
    protected Group cursorToGroup(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        Group group = new Group();

        try {
            int idIndex = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ID);
            if (idIndex != -1) {
                long groupId = cursor.getLong(idIndex);
                group.setId(groupId);
            } else {
                return null;
            }

            int groupNameColumnIndex = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_NAME);
            if (groupNameColumnIndex != -1) {
                String groupName = cursor.getString(groupNameColumnIndex);
                group.setName(groupName);
            }

            int descriptionColumnIndex = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_DESCRIPTION);
            if (descriptionColumnIndex != -1) {
                String description = cursor.getString(descriptionColumnIndex);
                group.setDescription(description);
            }

            int colorColumnIndex = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_COLOR);
            if (colorColumnIndex != -1) {
                String color = cursor.getString(colorColumnIndex);
                group.setColor(color);
            }

            int indexColumnIndex = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_INDEX);
            if (indexColumnIndex != -1) {
                long index = cursor.getLong(indexColumnIndex);
                group.setIndex(index);
            }

            int iconColumnIndex = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ICON);
            if (iconColumnIndex != -1) {
                String icon = cursor.getString(iconColumnIndex);
                group.setIcon(icon);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return group;
    }
}
