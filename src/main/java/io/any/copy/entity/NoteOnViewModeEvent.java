/*
 * Plain holder for one mutable boolean, set in the constructor and read or replaced through its
 * getter and setter.
 */
package io.any.copy.entity;

public class NoteOnViewModeEvent {

    private boolean shouldNotify;

    public NoteOnViewModeEvent(boolean shouldNotify) {
        this.shouldNotify = shouldNotify;
    }

    public boolean isShouldNotify() {
        return shouldNotify;
    }

    public void setShouldNotify(boolean shouldNotify) {
        this.shouldNotify = shouldNotify;
    }
}
