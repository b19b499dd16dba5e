package com.welvevik.vkfree.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;

import api.ApiRequests;
import app.ui.fragment.BaseFragment;

/** The bonus task of joining the user's community (groups.join). */
public class BonusJoinGroupFragment extends BaseFragment {
    private TapUser user;
    private TextView text;

    public static BonusJoinGroupFragment newInstance(TapUser user) {
        BonusJoinGroupFragment fragment = new BonusJoinGroupFragment();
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
        text = view.findViewById(R.id.text);
        text.setText(R.string.label_bonus_join_group_text);
        TextView button = view.findViewById(R.id.button);
        button.setText(R.string.button_bonus_join);
        button.setOnClickListener(v -> ApiRequests.joinGroup(user.groupId, true, commandReceiver));
        return view;
    }

    @Override
    public void showResult(String command, Object result) {
        text.setText(R.string.label_bonus_joined);
    }
}
