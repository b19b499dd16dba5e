/*
 * Base of the bonus task pages: a subclass supplies its text, button label and click action, and
 * this class builds the shared layout around them. The user travels in the fragment arguments
 * through withUser, is read back in onCreateView, and is handed to onTaskClick on each button tap.
 */
package com.welvevik.vkfree.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;

import app.ui.fragment.BaseFragment;

/** A bonus task's page: the user it is done for, its text and the button that does it. */
public abstract class BonusTaskFragment extends BaseFragment {
    private TapUser user;
    protected TextView text;

    /**
     * Keeping the user in the arguments lets it come back when the system recreates the fragment.
     */
    static <T extends BonusTaskFragment> T withUser(T fragment, TapUser user) {
        Bundle args = new Bundle();
        args.putParcelable("arg.user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onCreateView has read the arguments.
     */
    public TapUser getUser() {
        return user;
    }

    protected abstract int getTextRes();

    protected abstract int getButtonRes();

    protected abstract void onTaskClick(TapUser user);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects a fragment made through withUser; the arguments are read again each time the
        // view is created.
        user = getArguments().getParcelable("arg.user");
        View view = inflater.inflate(R.layout.fragment_bonus_task, container, false);
        text = view.findViewById(R.id.text);
        text.setText(getTextRes());
        TextView button = view.findViewById(R.id.button);
        button.setText(getButtonRes());
        button.setOnClickListener(v -> onTaskClick(user));
        return view;
    }
}
