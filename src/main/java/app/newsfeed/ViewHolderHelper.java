package app.newsfeed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.vk.sdk.api.model.VKApiPoll;
import com.welvevik.reader.R;
import com.welvevik.vkfree.storage.manager.GroupStorage;
import com.welvevik.vkfree.commands.AddVoteCommand;

/** Binds the parts of posts and polls that several screens show. */
public class ViewHolderHelper {

    /**
     * Binds a post to a post row outside a wall list (the post's own page) as the wall list binds
     * its rows; the post's own permissions decide its menu. A row without a post yet stays hidden.
     */
    public static void bind(LayoutInflater inflater, GroupStorage.FeedItem item, PostViewHolder holder, int ownerMode,
                            int statusColor, int secondaryColor) {
        if (item == null || item.post == null) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        new PostsAdapter(inflater.getContext(), 0, null, false, false, 0, 0, null, null)
                .bindPost(holder, new PostItem(item.post, item.profiles));
        holder.canDelete = item.post.can_delete;
        holder.canEdit = item.post.can_edit;
    }

    /**
     * Fills the layout with the poll: its question, then before the user votes an answer to tap
     * (btn_vote, type 7) or, in a multiple-choice poll, a check box per answer (checkbox_answer,
     * each in its own row) and one btn_vote of type 8; after voting the results, a vote_bar per
     * answer. Each answer's views carry its VoteHolder as view_type_post_param; taps go to the
     * listener. isBoard marks a poll of a discussion board.
     */
    public static void bindPoll(LayoutInflater inflater, LinearLayout pollLayout, VKApiPoll poll,
                                View.OnClickListener listener, boolean isBoard) {
        android.content.Context context = pollLayout.getContext();
        TextView question = new TextView(context);
        question.setText(poll.question);
        question.setTypeface(Typeface.DEFAULT_BOLD);
        pollLayout.addView(question);

        boolean voted = poll.answer_ids.length > 0;
        for (VKApiPoll.Answer answer : poll.answers) {
            AddVoteCommand.VoteHolder holder = new AddVoteCommand.VoteHolder(poll.owner_id, poll.id, answer.id,
                    isBoard || poll.is_board);
            holder.isAnonymous = poll.anonymous;
            for (int id : poll.answer_ids) {
                holder.isVoted |= id == answer.id;
            }
            if (voted) {
                TextView bar = new TextView(context);
                bar.setId(R.id.vote_bar);
                bar.setText(context.getString(R.string.label_poll_result, answer.text, answer.votes,
                        (int) Math.round(answer.rate)) + (holder.isVoted ? " \u2713" : ""));
                addAnswer(pollLayout, bar, null, holder, listener);
            } else if (poll.multiple) {
                LinearLayout row = new LinearLayout(context);
                AppCompatCheckBox box = new AppCompatCheckBox(context);
                box.setId(R.id.checkbox_answer);
                box.setText(answer.text);
                box.setTag(R.id.view_type_post_param, holder);
                row.addView(box);
                pollLayout.addView(row);
            } else {
                Button button = new Button(context);
                button.setId(R.id.btn_vote);
                button.setText(answer.text);
                addAnswer(pollLayout, button, 7, holder, listener);
            }
        }
        if (!voted && poll.multiple) {
            Button vote = new Button(context);
            vote.setId(R.id.btn_vote);
            vote.setText(R.string.label_poll_vote);
            addAnswer(pollLayout, vote, 8, null, listener);
        }
        TextView total = new TextView(context);
        total.setText(context.getResources().getQuantityString(R.plurals.poll_votes, poll.votes, poll.votes));
        pollLayout.addView(total);
    }

    private static void addAnswer(LinearLayout pollLayout, View view, Integer type, Object param,
                                  View.OnClickListener listener) {
        view.setTag(R.id.view_type_post, type);
        view.setTag(R.id.view_type_post_param, param);
        view.setOnClickListener(listener);
        pollLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
