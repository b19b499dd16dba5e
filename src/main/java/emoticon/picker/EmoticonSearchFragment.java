/*
 * Searches emoticons through a text box and shows the matches in a horizontal list. The
 * `emoticons` list is shared with the adapter. `onResume` and empty queries fill it with
 * everything from `EmoticonRepository`, while non-empty queries run a `SearchTask` in the
 * background and replace the contents when it finishes. Every keystroke or editor action cancels
 * the running task before starting another, so normally only the latest term's results are shown.
 * Flipper child 0 shows the list and child 1 an empty result, and selections are forwarded to the
 * listener from `setEmoticonListener`.
 */
package emoticon.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;
import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;
import com.kevalpatel2106.emoticongifkeyboard.internal.EmoticonGifImageView;

import java.util.ArrayList;
import java.util.List;

import emoticon.callback.EmoticonHandler;
import emoticon.callback.EmoticonListener;

public final class EmoticonSearchFragment extends Fragment
        implements EmoticonSearchAdapter.EmoticonSearchListener {

    private EditText searchBox;
    private ViewFlipper flipper;
    private ArrayList<Emoticon> emoticons;
    private EmoticonSearchAdapter adapter;
    private RecyclerView recyclerView;

    private EmoticonListener listener;
    /**
     * Captured in `onAttach`; the repository and the background search use this rather than
     * `getActivity()`.
     */
    private Context context;

    private SearchTask searchTask;

    public EmoticonSearchFragment() {
    }

    public static EmoticonSearchFragment newInstance() {
        EmoticonSearchFragment fragment = new EmoticonSearchFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoticon_search, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (searchTask != null) {
            // Cancelling stops `onPostExecute` from running for that task, so no results reach the
            // destroyed views.
            searchTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Depends on `onViewCreated` having created `emoticons` and `searchBox`. The `setText("")`
        // below fires the `TextWatcher`, so `search("")` refills the list again, notifies the
        // adapter and shows child 0.
        emoticons.clear();
        emoticons.addAll(EmoticonRepository.get(context).getAll());
        searchBox.setText("");
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        flipper = view.findViewById(R.id.emoticon_search_view_pager);

        emoticons = new ArrayList<>();
        // The adapter holds this same list instance, so the later `clear`/`addAll` calls followed
        // by `notifyDataSetChanged` change what it displays.
        adapter = new EmoticonSearchAdapter(getActivity(), emoticons, null, this);
        recyclerView = view.findViewById(R.id.emoticon_search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        searchBox = view.findViewById(R.id.search_box_et);
        searchBox.requestFocus();
        // Every editor action runs the search and consumes the event, whatever its `actionId`.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(searchBox.getText().toString());
                return true;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do search
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        EmoticonGifImageView upArrow = view.findViewById(R.id.up_arrow);
        upArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text before leaving runs `search("")`, which restores the full list
                // for the next visit.
                hideKeyboard();
                searchBox.setText("");
                // With flags 0, this pops the entries above the one named "tag_emoticon_fragment"
                // and leaves that entry on the stack.
                getFragmentManager().popBackStackImmediate("tag_emoticon_fragment", 0);
            }
        });

        // `searchBox` already requested focus above, so the soft keyboard opens for it.
        showKeyboard();
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchBox, 0);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    private void search(String searchTerm) {
        // For example, typing "a" then "b" starts a task for "a", then cancels it and starts one
        // for "ab"; only the "ab" results reach `onPostExecute`.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // An empty term restores the full list on the main thread without starting a task.
        if (searchTerm == null || searchTerm.length() <= 0) {
            emoticons.clear();
            emoticons.addAll(EmoticonRepository.get(context).getAll());
            adapter.notifyDataSetChanged();
            flipper.setDisplayedChild(0);
            return;
        }

        searchTask = new SearchTask();
        searchTask.execute(searchTerm);
    }

    @Override
    public void onEmoticonSelected(Emoticon emoticon) {
        if(listener != null) {
            listener.onEmoticonSelected(emoticon);
        }
    }

    // The handler is not used by this fragment.
    public void setEmoticonHandler(EmoticonHandler handler) {
    }

    public void setEmoticonListener(EmoticonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @SuppressLint("StaticFieldLeak")
    private class SearchTask extends AsyncTask<String, Void, List<Emoticon>> {

        @Override
        protected List<Emoticon> doInBackground(String... strings) {
            // Runs off the main thread; `strings[0]` is the single term passed to `execute`.
            return new EmoticonSearchLoader(context).searchEmoticons(strings[0], null);
        }

        @Override
        protected void onPostExecute(List<Emoticon> emoticons_) {
            super.onPostExecute(emoticons_);

            // An empty result only flips to child 1 and keeps the previous matches in the adapter.
            if(emoticons_.isEmpty()) {
                flipper.setDisplayedChild(1);
            } else {
                flipper.setDisplayedChild(0);
                emoticons.clear();
                emoticons.addAll(emoticons_);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }

            // The field is cleared on completion, and on cancellation while it still holds this
            // task, so the next search has nothing to cancel.
            searchTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // `search()` stores the new task right after cancelling the old one, and this callback
            // runs later, so the check keeps the newer reference.
            if (searchTask == this) {
                searchTask = null;
            }
        }
    }
}
