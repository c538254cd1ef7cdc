/*
 * Carries a snapshot of sync progress: a progress value, a total item count and the current
 * position. Only current can change after construction. The zero field initializers are always
 * overwritten by the constructor, and toString prints all three values.
 */
package io.any.copy.entity;

public class SyncProgressEvent {

    private int progress = 0;
    private int totalCount = 0;
    private int current = 0;

    public SyncProgressEvent(int progress, int totalCount, int current) {
        this.progress = progress;
        this.totalCount = totalCount;
        this.current = current;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    @Override
    public String toString() {
        return "current :" + current + ", totalCount:" + totalCount + ", progress:" + progress;
    }
}
