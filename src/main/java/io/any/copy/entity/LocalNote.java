package io.any.copy.entity;

import java.io.Serializable;

/**
 * One row of the local NOTE table. It is also read by Gson from a push's "parse_note" object, so
 * the field names are the ParseNote keys; the local row id travels there as "noteId". Every value
 * may be missing, so the numeric getters read a null as 0.
 */
public class LocalNote implements Serializable {

    /**
     * All NOTE columns, in the order NoteUtil.noteFromCursor reads them by position.
     */
    public static final String[] NOTE_PROJECTION = {"_id", "CREATED", "TITLE", "CONTENT", "OBJECT_ID",
            "PARENT_OBJECT_ID", "LOCK", "SOURCE", "MODIFIED", "LAST_USED", "PARENT_ID", "FREQUENCY", "TYPE",
            "STATUS", "DIRTY", "LEVEL", "FLAG"};
    public static final String[] NOTE_PROJECTION_ID = {"_id"};
    public static final String[] NOTE_PROJECTION_CONTENT = {"_id", "CONTENT"};
    public static final String[] NOTE_PROJECTION_TITLE = {"_id", "TITLE"};
    public static final String[] NOTE_PROJECTION_LOCK_TITLE = {"_id", "LOCK", "TITLE"};

    private Long noteId;
    private Long created;
    private String title;
    private String content;
    private String objectId;
    private String parentObjectId;
    private String lock;
    private String source;
    private Long modified;
    private Long lastUsed;
    private Long parentId;
    private Integer frequency;
    private Integer type;
    private Integer status;
    private Integer dirty;
    private Integer level;
    private Integer flag;
    // Only a pushed note carries the id of the device that saved it.
    private String deviceId;

    /**
     * For Gson, which fills the fields from the push JSON.
     */
    public LocalNote() {
    }

    public LocalNote(Long id, Long created, String title, String content, String objectId, String parentObjectId,
                     String lock, String source, Long modified, Long lastUsed, Long parentId, Integer frequency,
                     Integer type, Integer status, Integer dirty, Integer level, Integer flag) {
        this.noteId = id;
        this.created = created;
        this.title = title;
        this.content = content;
        this.objectId = objectId;
        this.parentObjectId = parentObjectId;
        this.lock = lock;
        this.source = source;
        this.modified = modified;
        this.lastUsed = lastUsed;
        this.parentId = parentId;
        this.frequency = frequency;
        this.type = type;
        this.status = status;
        this.dirty = dirty;
        this.level = level;
        this.flag = flag;
    }

    public long getId() {
        return toLong(noteId);
    }

    public long getCreated() {
        return toLong(created);
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getParentObjectId() {
        return parentObjectId;
    }

    public String getLock() {
        return lock;
    }

    public String getSource() {
        return source;
    }

    public long getModified() {
        return toLong(modified);
    }

    public long getLastUsed() {
        return toLong(lastUsed);
    }

    public long getParentId() {
        return toLong(parentId);
    }

    public int getFrequency() {
        return toInt(frequency);
    }

    public int getType() {
        return toInt(type);
    }

    public int getStatus() {
        return toInt(status);
    }

    public int getLevel() {
        return toInt(level);
    }

    public int getFlag() {
        return toInt(flag);
    }

    public String getDeviceId() {
        return deviceId;
    }

    private static long toLong(Long value) {
        return value == null ? 0L : value;
    }

    private static int toInt(Integer value) {
        return value == null ? 0 : value;
    }
}
