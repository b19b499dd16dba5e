package app.newsfeed;

import com.welvevik.vkfree.commands.AddVoteCommand;

import java.util.ArrayList;

/**
 * A screen that votes in the poll it shows: one answer (the holder's), or the answers checked in a
 * multiple-choice poll.
 */
public interface PollActionListener {

    void onVote(AddVoteCommand.VoteHolder holder, boolean isUnvote, ArrayList<Long> answerIds);
}
