/*
 * Callback reporting that the list item at a position was updated.
 */
package app.ui.fragment;

public interface ItemChangeListener {
    void onItemUpdate(int position);
}
