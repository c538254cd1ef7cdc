/*
 * Reads single column values from the current row of a note Cursor, looking each column up by name
 * on every call so callers never hold column indexes. The cursor must already sit on a row, as
 * FolderPickerDialog and PropertiesDialog ensure before calling these.
 */
package unnamed;

import android.database.Cursor;

public class NoteCursorHelper {

    public static int getType(Cursor c) { return c.getInt(c.getColumnIndex("TYPE")); }

    public static String getTitle(Cursor c) { return c.getString(c.getColumnIndex("TITLE")); }

    public static String getObjectId(Cursor c) { return c.getString(c.getColumnIndex("OBJECT_ID")); }

    public static String getParentObjectId(Cursor c) { return c.getString(c.getColumnIndex("PARENT_OBJECT_ID")); }

    public static String getContent(Cursor c) { return c.getString(c.getColumnIndex("CONTENT")); }

    public static int getLevel(Cursor c) { return c.getInt(c.getColumnIndex("LEVEL")); }

    public static int getStatus(Cursor c) { return c.getInt(c.getColumnIndex("STATUS")); }

    /**
     * The "_id" value is read with getInt and then widened to the long return type.
     */
    public static long getId(Cursor c) { return c.getInt(c.getColumnIndex("_id")); }

    public static long getCreated(Cursor c) { return c.getLong(c.getColumnIndex("CREATED")); }

    public static Long getModified(Cursor c) { return c.getLong(c.getColumnIndex("MODIFIED")); }

    /**
     * The Integer result is autoboxed from getInt, so it is never null; getDirty, getModified and
     * getParentId behave the same way.
     */
    public static Integer getFrequency(Cursor c) { return c.getInt(c.getColumnIndex("FREQUENCY")); }

    public static String getLock(Cursor c) { return c.getString(c.getColumnIndex("LOCK")); }

    public static Integer getDirty(Cursor c) { return c.getInt(c.getColumnIndex("DIRTY")); }

    public static Long getParentId(Cursor c) { return c.getLong(c.getColumnIndex("PARENT_ID")); }

    public static int getFlag(Cursor c) { return c.getInt(c.getColumnIndex("FLAG")); }

}
