/*
 * Wraps rows of the Parse cloud class ParseNote as a typed ParseObject subclass. The string
 * constants name its columns for use in queries and puts, and each getter reads one column through
 * the matching ParseObject accessor. Title and content are stored encrypted: their getters pass
 * the raw string through the shared CryptoManager instance, so callers receive plain text. Every
 * other column comes back exactly as stored.
 */
package io.any.copy.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import unnamed.CryptoManager;

/**
 * The annotation reuses TABLE_NAME, so the class name registered with Parse and the constant used
 * elsewhere stay the same value.
 */
@ParseClassName(ParseNote.TABLE_NAME)
public class ParseNote extends ParseObject {

    public static final String TABLE_NAME = "ParseNote";

    public static final String OBJECT_ID = "objectId";
    public static final String UPDATED_AT = "updatedAt";
    public static final String PARENT_OBJECT_ID= "parentObjectId";
    public static final String CONTENT = "content";
    public static final String DEVICE_ID = "deviceId";
    public static final String LEVEL = "level";
    public static final String MODIFIED = "modified";
    public static final String NOTE_ID= "noteId";
    public static final String PARENT_ID = "parentId";
    public static final String SOURCE = "source";
    public static final String LOCK = "lock";
    public static final String CREATED = "created";
    public static final String LAST_USED = "lastUsed";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
    public static final String TITLE = "title";

    /**
     * Numeric columns are read through getLong or getInt, which give zero when the column is unset
     * rather than throwing.
     */
    public long getParentId() {
        return getLong(PARENT_ID);
    }

    public long getNoteId() {
        return getLong(NOTE_ID);
    }

    public String getDeviceId() {
        return getString(DEVICE_ID);
    }

    public String getTitle() {
        return CryptoManager.getInstance().decrypt(getString(TITLE));
    }

    /**
     * Decryption runs on every call, so repeated reads of content repeat the work; the getter
     * keeps no cached copy.
     */
    public String getContent() {
        return CryptoManager.getInstance().decrypt(getString(CONTENT));
    }

    public String getParentObjectId() {
        return getString(PARENT_OBJECT_ID);
    }

    public long getCreated() {
        return getLong(CREATED);
    }

    public long getModified() {
        return getLong(MODIFIED);
    }

    public long getLastUsed() {
        return getLong(LAST_USED);
    }

    public int getType() {
        return getInt(TYPE);
    }

    public int getLevel() {
        return getInt(LEVEL);
    }

    public int getStatus() {
        return getInt(STATUS);
    }

    public String getLock() {
        return getString(LOCK);
    }

    public String getSource() {
        return getString(SOURCE);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
