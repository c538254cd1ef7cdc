package unnamed;

import io.any.copy.entity.LocalNote;

/**
 * One tab of the main screen: the root folder note it shows and the callback its page reports to.
 */
public class PageItem {

    private final LocalNote note;
    private final NoteFragmentCallback callback;

    public PageItem(LocalNote note, NoteFragmentCallback callback) {
        this.note = note;
        this.callback = callback;
    }

    public LocalNote getNote() {
        return note;
    }

    public NoteFragmentCallback getCallback() {
        return callback;
    }
}
