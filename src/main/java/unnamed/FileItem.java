package unnamed;

/**
 * An entry that ItemFilter accepts or rejects.
 */
public class FileItem {
}
