package com.welvevik.vkfree.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;

import api.IntentFactory;
import app.ui.fragment.BaseFragment;

/** The bonus task of inviting a friend: the app's page in the store, shared. */
public class BonusInviteFragment extends BaseFragment {
    private TapUser user;

    public static BonusInviteFragment newInstance(TapUser user) {
        BonusInviteFragment fragment = new BonusInviteFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg.user", user);
        fragment.setArguments(args);
        return fragment;
    }

    public TapUser getUser() {
        return user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        user = getArguments().getParcelable("arg.user");
        View view = inflater.inflate(R.layout.fragment_bonus_task, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.label_bonus_invite_friend_text);
        TextView button = view.findViewById(R.id.button);
        button.setText(R.string.button_bonus_invite);
        button.setOnClickListener(v -> startActivity(IntentFactory.createBonusIntent()));
        return view;
    }
}
