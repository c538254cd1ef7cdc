package unnamed;

/**
 * Receives the actions taken on a note shown by NoteViewFragment.
 */
public interface NoteActionListener {

    void onEdited();

    void onNoteDeleted();

    /**
     * fromClickAction is true when the user's action should also move on to the next note.
     */
    void onNextRequested(boolean fromClickAction);

    void onCloseRequested();

    void onExportRequested(String title, String content);
}
