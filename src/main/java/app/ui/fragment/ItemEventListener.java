/*
 * Callbacks for opening or leaving the list item at a position.
 */
package app.ui.fragment;

public interface ItemEventListener {
    void onItemOpen(int position);

    void onItemLeave(int position);
}
