/*
 * Settings page listing analyzer tools. Each row opens either the analyzer statistics screen or
 * the analyzer screen with its own mode number, built by IntentFactory and started through
 * BaseFragment's guarded startActivity. The scroll view gets tablet side padding through the
 * overridden list id.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.SettingsActivity;

import api.IntentFactory;
import util.Logger;

public class SettingsAnalyzerFragment extends BaseAccountFragment implements View.OnClickListener {
    private View view;
    private View loadingView;


    /**
     * Empty arguments still give setFragmentTag a bundle to write into.
     */
    public static SettingsAnalyzerFragment newInstance20() {
        SettingsAnalyzerFragment fragment = new SettingsAnalyzerFragment();
        Bundle params = new Bundle();
        fragment.setArguments(params);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);
        // All seven rows must exist in the inflated layout, because their listeners are set
        // without null checks.
        view = inflater.inflate(R.layout.fragment_settings_analyzer, container, false);
        loadingView = view.findViewById(R.id.loading);
        view.findViewById(R.id.item_analyzer_stats).setOnClickListener(this);
        view.findViewById(R.id.item_analyzer_clear_likes).setOnClickListener(this);
        view.findViewById(R.id.item_analyzer_clear_wall).setOnClickListener(this);
        view.findViewById(R.id.item_analyzer_remove_incoming).setOnClickListener(this);
        view.findViewById(R.id.item_analyzer_remove_dead_friends).setOnClickListener(this);
        view.findViewById(R.id.item_analyzer_remove_dead_subscribers).setOnClickListener(this);
        view.findViewById(R.id.item_analyzer_leave_communities).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast requires a SettingsActivity host, and clicks that arrive while the fragment is
        // detached do nothing.
        SettingsActivity activity = (SettingsActivity) getActivity();
        if (activity != null) {
            switch (v.getId()) {
                case R.id.item_analyzer_stats:
                    startActivity(IntentFactory.createAnalyzerStatsIntent());
                    break;
                case R.id.item_analyzer_clear_likes:
                    // The five row actions below each pass their own mode number, from 0 to 5 in
                    // row order.
                    startActivity(IntentFactory.createAnalyzerIntent(0));
                    break;
                case R.id.item_analyzer_clear_wall:
                    startActivity(IntentFactory.createAnalyzerIntent(1));
                    break;
                case R.id.item_analyzer_remove_incoming:
                    startActivity(IntentFactory.createAnalyzerIntent(2));
                    break;
                case R.id.item_analyzer_remove_dead_friends:
                    startActivity(IntentFactory.createAnalyzerIntent(3));
                    break;
                case R.id.item_analyzer_remove_dead_subscribers:
                    startActivity(IntentFactory.createAnalyzerIntent(4));
                    break;
                case R.id.item_analyzer_leave_communities:
                    startActivity(IntentFactory.createAnalyzerIntent(5));
                    break;
            }
        }
    }

    @Override
    protected void onSendRequested() {
    }

    @Override
    protected void onSubmitText(String text) {
    }

    @Override
    protected int getListId() {
        // BaseFragment's applyPadding looks up this id, so the scroll view is the one padded on
        // tablets.
        return R.id.scroll_view;
    }

    /**
     * These empty overrides replace BaseFragment's handlers, so captcha and login confirmations do
     * nothing in this fragment.
     */
    @Override
    public void onCancel2(int id, Object data) {

    }

    @Override
    public void onConfirm(int id, Object data) {

    }
}
