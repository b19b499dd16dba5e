/*
 * Creates a new poll or edits an existing one in a form with a question field, two option
 * checkboxes and one to ten answer rows. The poll comes from the arguments or saved state, or from
 * a getPoll request when only its ids are given. A poll being present puts the form in edit mode
 * and hides the checkboxes. Each answer row carries its server id as a view tag, and ids of
 * removed rows collect in deletedAnswerIds, so on Done the rows split into answers to add, edit
 * and delete. showResult tells load and save replies apart by the request ids stored when each
 * request was started.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiPoll;

import api.ApiRequests;
import graphics.IconLoader;
import net.ApiRequest;
import util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EditPollFragment extends BaseFragment {
    /**
     * Read from the arguments in onViewCreated. A pollId of 0 means there is no poll to load.
     */
    private int ownerId = 0;
    private int pollId = 0;
    private boolean isBoard = false;

    /**
     * Non-null means edit mode. It is set from the arguments, from saved state or from a load
     * reply.
     */
    private VKApiPoll poll;

    private EditText questionView;
    private AppCompatCheckBox anonymousCheckbox;
    private AppCompatCheckBox multiCheckbox;
    private ViewGroup answersContainer;
    /**
     * Server ids of existing answers whose rows were removed. Rows without an id add nothing here.
     */
    private HashSet<Integer> deletedAnswerIds = new HashSet<>();
    private View loadingView;
    private TextView addAnswerButton;

    /**
     * Ids returned when the save and load requests were started. showResult compares the reply
     * name with each of them.
     */
    private String saveRequestId;
    private String loadRequestId;

    /**
     * Serializable so the row list can be put in the saved-state Bundle. id is null for an answer
     * not yet stored on the server.
     */
    public static class PollAnswerItem implements Serializable {
        private String text;
        private Integer id;

        public PollAnswerItem(String text, Integer id) {
            this.text = text;
            this.id = id;
        }
    }

    /**
     * For when only the poll's ids are known; onViewCreated then starts a request to load it.
     */
    public static EditPollFragment newInstanceForPoll(int ownerId, int pollId, boolean isBoard) {
        EditPollFragment fragment = new EditPollFragment();
        Bundle args = new Bundle();
        args.putInt("arg.owner_id", ownerId);
        args.putInt("arg.poll_id", pollId);
        args.putBoolean("arg.is_board", isBoard);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a null poll no poll argument is set, and the form opens for a new poll unless a poll id
     * is present.
     */
    public static EditPollFragment newInstanceForEdit(VKApiPoll poll) {
        EditPollFragment fragment = new EditPollFragment();
        Bundle args = new Bundle();
        if (poll != null) {
            Logger.log("EditPollFragment newInstance()");
            args.putParcelable("arg.poll", poll);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);

        final MenuItem item = menu.findItem(R.id.id_done);
        if (item != null) {
            // The disabled entry is added first because a StateListDrawable uses the first entry
            // that matches, and the empty state set matches every state. The other way round, the
            // dimmed icon would never show. The negated state_enabled matches when the item is not
            // enabled.
            StateListDrawable icon = new StateListDrawable();
            int[] statesDisabled = new int[1];
            statesDisabled[0] = -android.R.attr.state_enabled;
            icon.addState(statesDisabled, IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_30_svg));
            int[] statesEnabled = new int[0];
            icon.addState(statesEnabled, IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_svg));
            item.setIcon(icon);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_poll, container, false);

        questionView = (EditText) root.findViewById(R.id.edit_poll_question);
        anonymousCheckbox = (AppCompatCheckBox) root.findViewById(R.id.edit_poll_anonymous_checkbox);
        multiCheckbox = (AppCompatCheckBox) root.findViewById(R.id.edit_poll_multi_checkbox);
        answersContainer = (ViewGroup) root.findViewById(R.id.edit_poll_answers_container);

        addAnswerButton = (TextView) root.findViewById(R.id.edit_poll_add_answer_button);
        addAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row is added only while fewer than 10 exist. The visibility update then hides
                // the button once 10 are reached.
                if (answersContainer.getChildCount() < 10) {
                    addAnswerView(inflater, null).requestFocus();
                }
                updateAddButtonVisibility();
            }
        });

        loadingView = root.findViewById(R.id.loading);

        return root;
    }

    private EditText addAnswerView(LayoutInflater inflater, VKApiPoll.Answer answer) {
        if (answer == null) {
            return createAnswerRow(inflater, null, null);
        } else {
            return createAnswerRow(inflater, answer.text, answer.getId());
        }
    }

    /**
     * Inflates a row without attaching it, then appends it to the container. A non-null tag marks
     * the row as an existing server answer, which later decides between edit and add.
     */
    private EditText createAnswerRow(final LayoutInflater inflater, String text, Integer tag) {
        final ViewGroup row = (ViewGroup) inflater.inflate(R.layout.item_edit_text_with_delete_button, answersContainer, false);
        final EditText answer = (EditText) row.findViewById(R.id.edit_text);
        row.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last remaining row cannot be deleted, so at least one answer row always
                // stays.
                if (answersContainer.getChildCount() > 1) {
                    answersContainer.removeView(row);
                    if (row.getTag() instanceof Integer) {
                        deletedAnswerIds.add((Integer) row.getTag());
                    }
                    updateAddButtonVisibility();
                }
            }
        });
        if (tag != null) {
            row.setTag(tag);
        }
        if (text != null) {
            answer.setText(text);
        }

        answersContainer.addView(row);

        return answer;
    }

    private void updateAddButtonVisibility() {
        if (answersContainer.getChildCount() >= 10) {
            addAnswerButton.setVisibility(View.GONE);
        } else {
            addAnswerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The answer rows are added in code, so they are saved as text and id pairs and rebuilt
        // from this list in onViewCreated.
        outState.putSerializable("arg.ANSWERS_WITH_TAG_STATE", collectAnswerItems());
        outState.putSerializable("arg.DELETED_ANSWERS_ID_STATE", deletedAnswerIds);
        outState.putParcelable("arg.POLL_STATE", poll);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LayoutInflater inflater = LayoutInflater.from(view.getContext());

        // The poll argument wins over the saved poll. The saved one covers a poll that arrived
        // through a load request before the state was saved.
        poll = getArguments().getParcelable("arg.poll");
        if (poll == null && savedInstanceState != null) {
            poll = savedInstanceState.getParcelable("arg.POLL_STATE");
        }
        ownerId = getArguments().getInt("arg.owner_id");
        pollId = getArguments().getInt("arg.poll_id");
        isBoard = getArguments().getBoolean("arg.is_board");

        // With no poll but a known id, the answer rows are built later in showResult when the load
        // reply arrives.
        if (poll == null && pollId != 0) {
            setLoading(true);
            loadRequestId = ApiRequests.getPoll(pollId, ownerId, isBoard, getCommandReceiver());
        } else {
            // Only the poll, answer rows and deleted ids are restored by hand. The question field comes
            // back through the normal view state restore.
            if (savedInstanceState != null) {
                deletedAnswerIds = (HashSet<Integer>) savedInstanceState.getSerializable("arg.DELETED_ANSWERS_ID_STATE");
                List<PollAnswerItem> extraInfo = (List<PollAnswerItem>) savedInstanceState.getSerializable("arg.ANSWERS_WITH_TAG_STATE");
                if (extraInfo != null) {
                    for (PollAnswerItem item : extraInfo) {
                        createAnswerRow(inflater, item.text, item.id);
                    }
                } else {
                    addAnswerView(inflater, null);
                }
                // answer rows share one view id, so their saved view state must not be restored
                SparseArray<Parcelable> viewState = savedInstanceState.getSparseParcelableArray("android:view_state");
                if (viewState != null) {
                    viewState.remove(R.id.edit_text);
                }
            } else if (poll != null) {
                questionView.setText(poll.question);
                for (VKApiPoll.Answer answer : poll.answers) {
                    addAnswerView(inflater, answer);
                }
            } else {
                addAnswerView(inflater, null);
            }
            // Anonymity and multiple choice are only offered when creating, so both checkboxes are
            // hidden for an existing poll.
            if (poll != null) {
                anonymousCheckbox.setVisibility(View.GONE);
                multiCheckbox.setVisibility(View.GONE);
            }

            updateAddButtonVisibility();
        }
    }

    /**
     * Both failure callbacks hide the loading view so the form can be used again.
     */
    @Override
    public void onRequestError(String requestName, ExceptionWithErrorCode error, ApiRequest<?> request) {
        super.onRequestError(requestName, error, request);
        setLoading(false);
    }

    @Override
    public void onRequestFailed(String requestName, ExceptionWithErrorCode error, ApiRequest<?> request) {
        super.onRequestFailed(requestName, error, request);
        setLoading(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.id_done:
                // In edit mode every row is sent, empty ones too. For rows ("Yes", 12) and
                // ("Maybe", no id) with 15 deleted, toEdit is {"12": "Yes"}, toAdd is ["Maybe"]
                // and deleted is {15}.
                if (poll != null) {
                    setLoading(true);
                    ArrayList<PollAnswerItem> items = collectAnswerItems();
                    HashSet<Integer> deleted = deletedAnswerIds;
                    List<String> toAdd = new ArrayList<>();
                    Map<String, String> toEdit = new HashMap<>();
                    for (PollAnswerItem answerItem : items) {
                        if (answerItem.id != null) {
                            toEdit.put(String.valueOf(answerItem.id), answerItem.text);
                        } else {
                            toAdd.add(answerItem.text);
                        }
                    }
                    saveRequestId = ApiRequests.editPoll(poll.owner_id, poll.id, questionView.getText().toString(), toAdd, toEdit, deleted, getCommandReceiver());
                } else {
                    // When creating, empty rows are dropped. If all rows are empty, no request is
                    // started and the loading view is not shown.
                    List<String> answers = collectAnswerTexts();
                    if (answers.size() > 0) {
                        setLoading(true);
                        saveRequestId = ApiRequests.createPoll(ownerId, questionView.getText().toString(), answers, anonymousCheckbox.isChecked(), multiCheckbox.isChecked(), getCommandReceiver());
                    }
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void showResult(String requestName, Object result) {
        // Replies are matched against the stored request ids. A reply that matches neither only
        // hides the loading view.
        if (StringUtils.areEqual(loadRequestId, requestName)) {
            setLoading(false);

            final Activity context = getActivity();
            // Rows are only built while an activity is attached and isDetached() is false.
            if (context != null && !isDetached()) {
                final LayoutInflater inflater = context.getLayoutInflater();
                // A load reply that is not a poll still leaves one empty row to type into.
                if (result instanceof VKApiPoll) {
                    poll = (VKApiPoll) result;
                    questionView.setText(poll.question);
                    for (VKApiPoll.Answer answer : poll.answers) {
                        addAnswerView(inflater, answer);
                    }

                    anonymousCheckbox.setVisibility(View.GONE);
                    multiCheckbox.setVisibility(View.GONE);
                } else {
                    addAnswerView(inflater, null);
                }
            }
        } else if (StringUtils.areEqual(saveRequestId, requestName)) {
            // A save reply gives RESULT_OK to the host activity, with the saved poll as an extra
            // when the reply is one, and finishes it. The early return skips hiding the loading
            // view while the activity closes.
            final Activity activity = getActivity();
            if (activity != null) {
                final Intent i = new Intent();
                if (result instanceof VKApiPoll) {
                    i.putExtra("EXTRA_RESULT_POLL", (VKApiPoll) result);
                }
                activity.setResult(Activity.RESULT_OK, i);
                activity.finish();
                return;
            }
        }

        // Reached for load replies, for unmatched replies, and for save replies when no activity
        // is attached.
        setLoading(false);
    }


    /**
     * Only non-empty texts, in row order; used when creating a poll.
     */
    private List<String> collectAnswerTexts() {
        int childCount = answersContainer.getChildCount();
        List<String> result = new ArrayList<>(childCount);
        for (int i = 0; i < childCount; i++) {
            View view = answersContainer.getChildAt(i);
            EditText editText = (EditText) view.findViewById(R.id.edit_text);
            CharSequence text = editText.getText();
            if (!TextUtils.isEmpty(text)) {
                result.add(text.toString());
            }
        }
        return result;
    }

    /**
     * Every row, empty or not, with its tag as the id; used for saved state and for edits.
     */
    private ArrayList<PollAnswerItem> collectAnswerItems() {
        int childCount = answersContainer.getChildCount();
        ArrayList<PollAnswerItem> result = new ArrayList<>(childCount);
        for (int i = 0; i < childCount; i++) {
            View view = answersContainer.getChildAt(i);
            EditText editText = (EditText) view.findViewById(R.id.edit_text);
            Integer tag = (Integer) view.getTag();
            CharSequence text = editText.getText();
            result.add(new PollAnswerItem(text.toString(), tag));
        }
        return result;
    }

    @Override
    protected void setLoading(final boolean loading) {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
