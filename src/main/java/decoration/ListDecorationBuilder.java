package decoration;

import androidx.recyclerview.widget.RecyclerView;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.ItemSelection;

/**
 * Builds the section headers of a list: the adapter whose rows are labelled, the list they are
 * drawn in, and the ItemSelection holding one label per row.
 */
public class ListDecorationBuilder {

    private BaseAdapter2<?> adapter;
    private RecyclerView recyclerView;
    private ItemSelection selection;
    private boolean labelsFromSelectedIds;

    public ListDecorationBuilder setAdapter(BaseAdapter2<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    public ListDecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    /** Labels come from the selection's section list (ItemSelection.setSections). */
    public ListDecorationBuilder setSectionSource(ItemSelection selection) {
        this.selection = selection;
        this.labelsFromSelectedIds = false;
        return this;
    }

    /** The same as {@link #setSectionSource}: labels from the section list (ItemSelection.setHeaders). */
    public ListDecorationBuilder setItemSelection(ItemSelection selection) {
        return setSectionSource(selection);
    }

    /**
     * Labels come from the selection's selected ids, where a search list keeps the label of each
     * result row (ItemSelection.setSelectedIds).
     */
    public ListDecorationBuilder setSelection(ItemSelection selection) {
        this.selection = selection;
        this.labelsFromSelectedIds = true;
        return this;
    }

    public ListDecoration build() {
        if (recyclerView == null || selection == null) {
            throw new IllegalStateException("a list decoration needs its RecyclerView and its ItemSelection");
        }
        return new ListDecoration(recyclerView, adapter, selection, labelsFromSelectedIds);
    }
}
