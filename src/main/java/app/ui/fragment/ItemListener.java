/*
 * Callback for reacting when the item at a given position is removed, added or updated.
 */
package app.ui.fragment;

public interface ItemListener {

    void onItemRemoved(int pos);

    void onItemAdded(int pos);

    void onItemUpdated(int pos);
}
