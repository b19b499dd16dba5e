/*
 * Callbacks for removing or restoring the list item at a position.
 */
package app.ui.fragment;

public interface ItemActionListener {
    void onItemRemove(int position);

    void onItemRestore(int position);
}
