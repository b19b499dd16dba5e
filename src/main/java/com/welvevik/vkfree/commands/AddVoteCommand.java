package com.welvevik.vkfree.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Votes in a poll (polls.addVote) for the chosen answers. The answer is the API's 1 when the vote
 * was counted.
 */
public class AddVoteCommand extends ApiCommand<Object> {

    /** One answer of a poll, as a poll view tags its answer rows with it. */
    public static class VoteHolder implements Parcelable {
        public int ownerId;
        public int pollId;
        public int answerId;
        /** True for a poll in a community's discussion board. */
        public boolean isBoard;
        /** Whether the poll hides its voters, and whether the user voted for this answer. */
        public boolean isAnonymous;
        public boolean isVoted;
        /** The answers whose voters a voters list shows: this one, or all of the poll's. */
        public int[] answerIds;

        public VoteHolder(int ownerId, int pollId, int answerId, boolean isBoard) {
            this.ownerId = ownerId;
            this.pollId = pollId;
            this.answerId = answerId;
            this.isBoard = isBoard;
            this.answerIds = new int[]{answerId};
        }

        protected VoteHolder(Parcel in) {
            ownerId = in.readInt();
            pollId = in.readInt();
            answerId = in.readInt();
            isBoard = in.readByte() != 0;
            isAnonymous = in.readByte() != 0;
            isVoted = in.readByte() != 0;
            answerIds = in.createIntArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ownerId);
            dest.writeInt(pollId);
            dest.writeInt(answerId);
            dest.writeByte((byte) (isBoard ? 1 : 0));
            dest.writeByte((byte) (isAnonymous ? 1 : 0));
            dest.writeByte((byte) (isVoted ? 1 : 0));
            dest.writeIntArray(answerIds);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<VoteHolder> CREATOR = new Creator<VoteHolder>() {
            @Override
            public VoteHolder createFromParcel(Parcel in) {
                return new VoteHolder(in);
            }

            @Override
            public VoteHolder[] newArray(int size) {
                return new VoteHolder[size];
            }
        };
    }

    private final VoteHolder poll;
    private final ArrayList<Long> answerIds;

    /** A vote in the holder's poll for the given answers, or for the holder's answer when none. */
    public AddVoteCommand(VoteHolder poll, ArrayList<Long> answerIds) {
        super("polls.addVote");
        this.poll = poll;
        this.answerIds = answerIds;
    }

    @Override
    public Object call() throws ExceptionWithErrorCode {
        StringBuilder answers = new StringBuilder();
        if (answerIds == null || answerIds.isEmpty()) {
            answers.append(poll.answerId);
        } else {
            for (Long id : answerIds) {
                if (answers.length() > 0) {
                    answers.append(',');
                }
                answers.append(id);
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("owner_id", poll.ownerId);
        params.put("poll_id", poll.pollId);
        params.put("answer_ids", answers);
        params.put("is_board", poll.isBoard ? 1 : 0);
        return new ApiRequest<Object>("polls.addVote", params, null).call();
    }
}
