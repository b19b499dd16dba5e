/*
 * Shows the stored accounts as rows built from ApiRequests.getAccounts, ending with an add-account
 * row. The whole list is rebuilt in populateAccounts on every resume, after a logout finishes, and
 * after the add-account screen returns RESULT_OK. Tapping a row asks for a switch and its delete
 * icon asks for a logout. onConfirm then either runs LogoutTask2 in the background, whose
 * completion lands in onLogoutFinished, or makes the account current and restarts the app.
 * layoutInflater must be set in onActivityCreated before populateAccounts first runs from
 * onResume.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiUserFull;

import java.util.ArrayList;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.DialogListener;
import util.Analytics;
import util.Logger;
import util.UserFormatter;

/**
 * Settings list of stored accounts: one row per account, then a final "add account" row. Dialog 1
 * confirms a logout and dialog 2 confirms switching to an account; both come back through onConfirm.
 */
public class AccountsSettingsFragment extends BaseAccountFragment implements DialogListener {
    private View rootView;
    private View loadingView;
    /**
     * Taken from the activity in onActivityCreated; populateAccounts uses it, so it must not run
     * before then.
     */
    private LayoutInflater layoutInflater;
    /**
     * Holds one row per account followed by the add-account row, which bindAddAccountItem finds as
     * the last child.
     */
    private LinearLayout accountsContainer;

    public static AccountsSettingsFragment newInstance() {
        AccountsSettingsFragment f = new AccountsSettingsFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.log(32);
        rootView = inflater.inflate(R.layout.fragment_settings_accounts, container, false);
        loadingView = rootView.findViewById(R.id.loading);
        accountsContainer = (LinearLayout) rootView.findViewById(R.id.list_accounts);
        return rootView;
    }

    @Override
    protected void onLogoutFinished() {
        // Rebuilds from the stored account list so the logged-out account's row goes away.
        populateAccounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume, so accounts changed while the fragment was hidden show up.
        populateAccounts();
    }

    @Override
    protected void onSendRequested() {

    }

    @Override
    protected void onSubmitText(String query) {

    }

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    @Override
    public void onCancel2(int dialogId, Object param) {

    }

    @Override
    public void onConfirm(int dialogId, Object param) {
        if (dialogId == 1) {
            Analytics.logEvent("logout_accounts");

            // The dialog param carries the account id as a String, and Integer.parseInt throws
            // NumberFormatException if it is not a decimal integer. The task runs on the thread
            // pool executor rather than the default serial one, so it does not queue behind other
            // AsyncTasks.
            new LogoutTask2(Integer.parseInt((String) param), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (dialogId == 2) {
            // The account is made current before the restart, so the restarted app is built for it.
            ApiRequests.getInstance().setCurrentUserId((String) param);
            ApiRequests.restartApp(false, false, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10042 is the request code passed when the add-account screen is started below, and only
        // an OK result rebuilds the list. The rebuild is posted to the container's queue so it
        // runs after this callback returns.
        if (requestCode == 10042 && resultCode == Activity.RESULT_OK) {
            accountsContainer.post(new Runnable() {
                @Override
                public void run() {
                    populateAccounts();
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void populateAccounts() {
        final ArrayList<VKApiUserFull> users = ApiRequests.getInstance().getAccounts();
        // Removing every row first, the old add row included, keeps repeated calls from stacking
        // duplicates.
        accountsContainer.removeAllViews();
        // b is captured by both listeners, so each row acts on its own account id.
        for (final VKApiUserFull b : users) {
            View itemView = layoutInflater.inflate(R.layout.list_item_settings_account, accountsContainer, false);

            View delete = itemView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutDialog(b.getId());
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSwitchDialog(b.getId());
                }
            });
            TextView textView = (TextView) itemView.findViewById(R.id.text);
            textView.setText(UserFormatter.format(b));

            ImageView icon = (ImageView) itemView.findViewById(R.id.image);
            accountsContainer.addView(itemView);
            getImageLoader().load(b.photo_100, icon, R.drawable.person_image_empty_svg);
        }

        // With no stored accounts the container ends up holding only this row.
        View itemView = layoutInflater.inflate(R.layout.list_item_settings_account_add, accountsContainer, false);
        accountsContainer.addView(itemView);

        // Must follow the addView above, since it binds whatever child is last.
        bindAddAccountItem();
    }

    private void bindAddAccountItem() {
        ViewGroup viewGroup = accountsContainer;
        View itemView = viewGroup.getChildAt(viewGroup.getChildCount() - 1);

        ImageView icon = (ImageView) itemView.findViewById(R.id.image);
        TextView text = (TextView) itemView.findViewById(R.id.text);

        // The add row's icon and text share the window color; SRC_ATOP tints the icon's opaque
        // pixels and leaves transparent ones clear.
        final int color = getWindowColor();

        icon.setImageResource(R.drawable.ic_account_plus_svg);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        text.setTextColor(color);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The matching request code routes the result back to onActivityResult.
                startActivityForResult(IntentFactory.createAddAccountIntent(false), 10042);
            }
        });
    }
}
