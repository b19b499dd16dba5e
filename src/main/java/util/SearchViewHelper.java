package util;

import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.welvevik.reader.R;

/**
 * Prepares a toolbar SearchView the same way on every screen.
 */
public final class SearchViewHelper {

    private SearchViewHelper() {
    }

    /**
     * Lets the view take the whole toolbar width, shows the app's search hint, makes the keyboard
     * offer a search key, and draws the typed text white with a paler hint so it reads on the
     * coloured toolbar.
     */
    public static void setup(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(searchView.getContext().getString(R.string.search_view_hint));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        TextView text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setHintTextColor(0x99FFFFFF);
        }
    }
}
