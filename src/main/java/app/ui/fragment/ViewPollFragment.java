/*
 * Shows a poll taken from the arguments and handles voting on it. ViewHolderHelper.bindPoll builds
 * the answer views with this fragment as the click listener. A vote or a vote cancel stores its
 * request tag in voteRequest. When that request succeeds, showResult requests the poll again under
 * refreshRequest, and when the poll arrives it replaces the current one and is re-rendered.
 * Tapping an answer's bar opens a list dialog whose choice comes back through onItemSelected.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welvevik.reader.R;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiPoll;

import java.util.ArrayList;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.ViewHolderHelper;
import net.ApiRequest;

public class ViewPollFragment extends BaseFragment implements View.OnClickListener, ListDialogFragment.ItemSelectedListener {

    private LayoutInflater inflater;

    private LinearLayout pollLayout;
    private VKApiPoll poll;

    private String voteRequest;
    private String refreshRequest;

    public static ViewPollFragment newInstance(VKApiPoll poll, AuthorHolder author) {
        ViewPollFragment fragment = new ViewPollFragment();

        Bundle args = new Bundle();
        args.putParcelable("arg.poll", poll);
        args.putParcelable("arg.author", author);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_poll, container, false);

        pollLayout = (LinearLayout) view.findViewById(R.id.poll_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inflater = LayoutInflater.from(view.getContext());
        // This requires the arguments from newInstance. The author argument is not read here.
        this.poll = (VKApiPoll) getArguments().getParcelable("arg.poll");

        renderPoll();
    }

    private void renderPoll() {
        // Posting defers the rebuild until the layout's message queue runs. Clearing the layout
        // first keeps a re-render from stacking a second copy of the poll.
        pollLayout.post(new Runnable() {

            @Override
            public void run() {
                pollLayout.removeAllViews();
                ViewHolderHelper.bindPoll(inflater, pollLayout, poll, ViewPollFragment.this, false);
            }

        });
    }

    @Override
    public void onClick(View view) {
        // Both tags are set on the views by bindPoll. The first tag picks the vote mode, and the
        // second carries that answer's VoteHolder.
        Object tag = view.getTag(R.id.view_type_post);
        Object param = view.getTag(R.id.view_type_post_param);

        switch (view.getId()) {
            case R.id.btn_vote:
                if (tag != null) {
                    int type = (Integer) tag;
                    switch (type) {
                        case 7:
                            submitVote((AddVoteCommand.VoteHolder) param, false);
                            break;

                        case 8:
                            // Collects every checked answer, for example answers 3 and 5 give ids
                            // [3, 5]. The owner, poll and board values come from the last checked
                            // holder, since they are the same for the whole poll. With nothing
                            // checked, no request is sent.
                            ArrayList<Long> ids = new ArrayList<Long>();
                            AddVoteCommand.VoteHolder commandParams = null;

                            for (int i = 0; i < pollLayout.getChildCount(); i++) {
                                View child = pollLayout.getChildAt(i);

                                if (child instanceof LinearLayout) {
                                    AppCompatCheckBox cb = (AppCompatCheckBox) child.findViewById(R.id.checkbox_answer);
                                    if (cb != null && cb.isChecked()) {
                                        commandParams = (AddVoteCommand.VoteHolder) cb.getTag(R.id.view_type_post_param);
                                        ids.add((long) commandParams.answerId);
                                    }
                                }
                            }

                            if (commandParams != null) {
                                showLoading();
                                voteRequest = ApiRequests.addVote(commandParams.ownerId, commandParams.pollId, ids, commandParams.isBoard, commandReceiver);
                            }
                            break;
                    }
                }
                break;

            case R.id.vote_bar:
                submitVote((AddVoteCommand.VoteHolder) param, true);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestFailed(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> apiRequest) {
        super.onRequestFailed(requestTag, exception, apiRequest);
        setLoading(false);
    }

    @Override
    public void showResult(String requestTag, Object result) {
        // Tags tell the two responses apart. A successful vote or cancel triggers a refetch, so
        // the rendered counts come from the server rather than being updated locally.
        if (StringUtils.areEqual(voteRequest, requestTag)) {
            refreshRequest = ApiRequests.getPoll(poll.id, poll.owner_id, poll.is_board, commandReceiver);
        } else if (StringUtils.areEqual(refreshRequest, requestTag)) {
            this.poll = (VKApiPoll) (result);

            renderPoll();
        }

        // This runs for both responses, so the loading state ends as soon as the vote succeeds,
        // even while the refetch is still pending.
        setLoading(false);
    }

    private void submitVote(AddVoteCommand.VoteHolder info, boolean showDialog) {
        // Dialog choices depend on the answer's state. Voted and anonymous gives cancel only,
        // voted and public gives voters and cancel, not voted and public gives voters only, and
        // not voted and anonymous gives no dialog at all.
        if (showDialog) {
            int[] items;
            if (info.isVoted) {
                if (info.isAnonymous) {
                    items = new int[]{R.string.cancel_vote_label};
                } else {
                    items = new int[]{R.string.voters_label, R.string.cancel_vote_label};
                }
            } else {
                if (info.isAnonymous) {
                    items = new int[0];
                } else {
                    items = new int[]{R.string.voters_label};
                }
            }

            if (items.length > 0) {
                // The holder travels with the dialog as its extra and comes back in
                // onItemSelected.
                ListDialogFragment dlg = ListDialogFragment.newInstance(R.id.poll_answer_dialog,
                        R.string.label_poll, items, info);
                dlg.show(getFragmentManager(), "poll_answer_dialog");
            }
        } else {
            showLoading();
            ArrayList<Long> ids = new ArrayList<Long>();
            ids.add((long) info.answerId);
            voteRequest = ApiRequests.addVote(info.ownerId, info.pollId, ids, info.isBoard, commandReceiver);
        }
    }

    @Override
    public void onItemSelected(int dialogId, int labelRes, Parcelable extra) {
        switch (dialogId) {
            case R.id.poll_answer_dialog:
                AddVoteCommand.VoteHolder holder = (AddVoteCommand.VoteHolder) extra;
                switch (labelRes) {
                    case R.string.voters_label:
                        startActivity(IntentFactory.getPollVotersIntent(holder));
                        break;

                    case R.string.cancel_vote_label:
                        showLoading();
                        // Reusing voteRequest means a successful cancel also triggers the refetch
                        // in showResult.
                        voteRequest = ApiRequests.deleteVote(holder.ownerId, holder.pollId, holder.answerId, holder.isBoard, commandReceiver);
                        break;
                }
                break;
        }

    }
}
