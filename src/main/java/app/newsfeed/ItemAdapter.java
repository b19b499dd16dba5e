package app.newsfeed;

/**
 * An adapter whose rows can be selected, as a list screen with search drives it: the screen sets
 * the selection mode and the number of rows selected, and the adapter shows them.
 */
public interface ItemAdapter {

    /** 0 for no selection; another value puts the rows into that selection mode. */
    void setSelectionMode(int mode);

    /** How many rows are selected now, e.g. for a counter in the first row. */
    void setSelectedCount(int count);
}
