package unnamed;

/**
 * Lets a NoteListFragment page tell its hosting activity about folder changes, loaded lists and
 * sort changes.
 */
public interface NoteFragmentCallback {

    /**
     * Called when the page enters or leaves a sub-folder; folderName is the shown folder's title.
     */
    void setBackNavigation(boolean inChildFolder, String folderName);

    /**
     * Called when the page's list has loaded.
     */
    void hideEmptyView();

    /**
     * Called after the sort order changed, so every page reloads.
     */
    void refreshPages();

    boolean isLoggedIn();
}
