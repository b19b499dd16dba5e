/*
 * Pages through the voters of a poll, twenty per request, using the vote holder passed in at
 * creation. Both URL builders take their poll data from the holder and hand the command receiver
 * to ApiRequests.getVoters.
 */
package app.ui.fragment;

import android.os.Bundle;

import com.welvevik.vkfree.commands.AddVoteCommand;

import api.ApiRequests;
import util.Logger;

public class VotersListFragment extends BaseUsersListFragment {
    /**
     * Null until onActivityCreated reads it from the arguments, so the URL builders depend on
     * running after that.
     */
    private AddVoteCommand.VoteHolder voteHolder;

    public static VotersListFragment newInstance21(AddVoteCommand.VoteHolder voteHolder, int topPadding, boolean friendsOnly) {
        VotersListFragment fragment = new VotersListFragment();
        Bundle args = new Bundle();
        Logger.info("VotersListFragment newInstance()");
        // onActivityCreated reads the vote holder back from the arguments, so it survives recreation.
        args.putParcelable("arg.VOTE_HOLDER", voteHolder);
        args.putInt("arg.extra_top_padding", topPadding);
        args.putBoolean("arg.friends_only", friendsOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String buildFirstPageUrl(boolean notify) {
        // The first page starts at offset 0. Later pages use the adapter's item count as the
        // offset, so after two full pages the next request starts at 40.
        return ApiRequests.getVoters(voteHolder.ownerId, voteHolder.pollId, voteHolder.answerIds, voteHolder.isBoard, 0, 20,
                friendsOnly, commandReceiver);
    }

    @Override
    public String buildNextPageUrl() {
        return ApiRequests.getVoters(voteHolder.ownerId, voteHolder.pollId, voteHolder.answerIds, voteHolder.isBoard,
                adapter.getItemCount(), 20, friendsOnly, commandReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        voteHolder = (AddVoteCommand.VoteHolder) args.getParcelable("arg.VOTE_HOLDER");
    }
}
