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

/** The bonus task of installing the user's app: its page in the store. */
public class BonusInstallAppFragment extends BaseFragment {
    private TapUser user;

    public static BonusInstallAppFragment newInstance(TapUser user) {
        BonusInstallAppFragment fragment = new BonusInstallAppFragment();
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
        ((TextView) view.findViewById(R.id.text)).setText(R.string.label_bonus_install_app_text);
        TextView button = view.findViewById(R.id.button);
        button.setText(R.string.button_bonus_install);
        button.setOnClickListener(v -> IntentFactory.openInStore(getActivity(), user.appPackage));
        return view;
    }
}
