/*
 * Single-method predicate: accept decides whether a FileItem is kept.
 */
package unnamed;

interface ItemFilter {
    boolean accept(FileItem fi);
}
