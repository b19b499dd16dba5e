package app.newsfeed;

import java.util.ArrayList;
import java.util.List;

/**
 * What a list's decoration draws over the rows: the section label of each row (the label at index
 * i belongs to row i, e.g. the first letter of a friend's name or "Today"), and the ids of the rows
 * the user has selected.
 */
public class ItemSelection {
    private final List<String> items = new ArrayList<>();
    private final List<String> selectedIds = new ArrayList<>();

    /** The section labels, one per row; a copy of the list given. */
    public void setSections(ArrayList<String> sections) {
        items.clear();
        if (sections != null) {
            items.addAll(sections);
        }
    }

    /** The same as {@link #setSections}: the labels of the rows, one per row. */
    public void setHeaders(ArrayList<String> headers) {
        setSections(headers);
    }

    /** The same as {@link #setSections}, from any list. */
    public void setItems(List<String> sections) {
        setSections(sections != null ? new ArrayList<>(sections) : null);
    }

    /** The section labels, one per row, as last set. */
    public List<String> getItems() {
        return items;
    }

    /** Replaces the selection with the given ids; null selects nothing. */
    public void setSelectedIds(List<String> selectedItems) {
        selectedIds.clear();
        if (selectedItems != null) {
            selectedIds.addAll(selectedItems);
        }
    }

    /** The selected ids, in the order they were given. */
    public List<String> getSelectedIds() {
        return new ArrayList<>(selectedIds);
    }

    /** Selects nothing; the section labels stay. */
    public void clear() {
        selectedIds.clear();
    }
}
