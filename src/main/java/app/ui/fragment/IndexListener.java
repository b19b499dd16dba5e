/*
 * Callbacks that report an item being selected, cleared, expanded, hidden or moved, by its index.
 */
package app.ui.fragment;

public interface IndexListener {
	void onSelected(int index);

	void onCleared(int index);

	void onExpanded(int index);

	void onHidden(int index);

	void onMoved(int index);
}
