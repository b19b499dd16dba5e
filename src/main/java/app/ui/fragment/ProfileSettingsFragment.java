/*
 * Profile settings screen for the current account: it shows the account's name and avatar and
 * links to the blacklist, hidden items and privacy screens. It also opens security pages in an
 * in-app browser. Logout goes through the inherited confirmation dialog, whose request id 1
 * returns to onConfirm and starts LogoutTask2. The toolbar avatar opens a list of signed-in
 * accounts, and the picked index returns with request id 1005 to switch the current account. A new
 * avatar goes from onPreviewReady into an upload whose tag is kept in pendingUploadId, and
 * showResult updates the avatars only for that tag.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import api.ApiRequests;
import api.IntentFactory;
import app.dialog.DialogListener;
import app.dialog.ListDialogFragment;
import net.ApiRequest;
import com.welvevik.vkfree.ui.view.ColoredButton;
import util.Analytics;
import util.Logger;
import util.UserFormatter;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiOwner;
import com.vk.sdk.api.model.VKApiUserFull;

import java.io.File;
import java.util.ArrayList;

public class ProfileSettingsFragment extends BaseAccountFragment implements DialogListener {

    private ImageView menuAvatarView;
    private View loadingView;
    private ImageView avatarView;
    private TextView nameView;
    private ColoredButton logoutButton;
    private View rootView5;

    /**
     * Tag of the avatar upload in progress; showResult compares against it to ignore results of
     * other requests.
     */
    private String pendingUploadId;

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    private void refreshUserInfo() {
        // Runs on the UI thread through the name view's queue and reads the current user when it
        // runs, so an account switch made just before is shown.
        nameView.post(new Runnable() {
            @Override
            public void run() {
                VKApiUserFull user = ApiRequests.getInstance().getCurrentUser();
                nameView.setText(UserFormatter.getName(user));
                // The large avatar and the toolbar avatar both get the same photo URL.
                getImageLoader().loadImage(UserFormatter.getPhotoUrl(user), avatarView, R.drawable.person_image_empty_svg);
                getImageLoader().loadImage(UserFormatter.getPhotoUrl(user), menuAvatarView, R.drawable.person_image_empty_svg);
            }
        });
    }

    public ProfileSettingsFragment() {
    }

    public static ProfileSettingsFragment newInstance() {
        ProfileSettingsFragment f = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);

        rootView5 = inflater.inflate(R.layout.fragment_settings_user, container, false);
        loadingView = rootView5.findViewById(R.id.loading);
        avatarView = (ImageView) rootView5.findViewById(R.id.user_image);
        nameView = (TextView) rootView5.findViewById(R.id.user_name);
        logoutButton = (ColoredButton) rootView5.findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current user's id is read at click time, so the dialog targets whichever
                // account is current then.
                showLogoutDialog(ApiRequests.getInstance().getCurrentUser().id);
            }
        }
        );

        rootView5.findViewById(R.id.btn_change_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimplePhotoChooser();
            }
        }
        );

        rootView5.findViewById(R.id.black_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.getBlackListIntent());
            }
        }
        );
        rootView5.findViewById(R.id.hidden_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.getHiddenItemsIntent());
            }
        }
        );
        rootView5.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.getPrivacyIntent());
            }
        }
        );
        rootView5.findViewById(R.id.security_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("change_password");
                // Each security entry logs its own analytics event and opens its page under the
                // matching title.
                openWebSettings("https://m.vk.ru/settings?act=change_password", R.string.settings_title_security_password);
            }
        });
        rootView5.findViewById(R.id.security_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("change_phone");
                openWebSettings("https://m.vk.ru/activation?act=change_phone", R.string.settings_title_security_phone);
            }
        });
        rootView5.findViewById(R.id.security_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("deactivate_account");
                openWebSettings("https://m.vk.ru/settings?act=deactivate", R.string.settings_title_security_delete);
            }
        });

        return rootView5;
    }

    /**
     * Opens the page in the in-app browser with the cookie-clearing extra set, under request code
     * 1927, which onActivityResult recognises; a hint toast is shown right away.
     */
    private void openWebSettings(String pageLink, int titleId) {
        final Intent intent = IntentFactory.getBrowserIntent(TheApp.getContext().getString(titleId), pageLink, true, false);
        intent.putExtra("arg.EXTRA_CLEAR_COOKIE", true);
        startActivityForResult(intent, 1927);
        Toast.makeText(getActivity(), R.string.settings_title_additional_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_profile, menu);

        MenuItem item = menu.findItem(R.id.id_avatar);
        // If the menu resource lacks the avatar item, no action view or click handler is set up.
        if (item == null) {
            return;
        }

        item.setActionView(R.layout.menu_item_avatar);
        menuAvatarView = (ImageView) item.getActionView().findViewById(R.id.avatar);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names and URLs are built in the same order as getUsers, so the row index the
                // dialog returns maps straight back to that list in onConfirm.
                ArrayList<VKApiUserFull> users = ApiRequests.getInstance().getUsers();

                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> urls = new ArrayList<>();
                for (VKApiUserFull user : users) {
                    names.add(UserFormatter.getName(user));
                    urls.add(UserFormatter.getPhotoUrl(user));
                }

                // Request id 1005 sends the picked row to the account-switch branch of onConfirm.
                DialogFragment dialog = ListDialogFragment.newInstance(1005,
                        TheApp.getContext().getString(R.string.label_settings_accounts),
                        null, names, urls, false);
                dialog.setCancelable(true);
                showDialog(dialog, "users");
            }
        }
        );
        getImageLoader().displayImage(ApiRequests.getInstance().getCurrentUserPhoto(), menuAvatarView,
                R.drawable.person_image_empty_small_svg);
        item.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cropOnPick = true;

        // Fills in the name and avatars, then asks for the options menu that holds the account
        // switcher.
        refreshUserInfo();
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfirm(int requestId, Object data) {
        if (requestId == 1) {
            Analytics.logEvent("logout_profile");
            // finishActivity is true, so the activity finishes after logout even when another
            // account remains.
            new LogoutTask2(ApiRequests.getInstance().getCurrentUser().id, true).execute();
        } else if (requestId == 1005) {
            // data is the tapped row index; with accounts A, B and C, tapping the second row gives
            // 1 and makes B current.
            int which = (Integer) data;

            ArrayList<VKApiUserFull> users = ApiRequests.getInstance().getUsers();
            VKApiOwner user = users.get(which);
            ApiRequests.getInstance().setCurrentUserId(String.valueOf(user.id));
            // Reinitialises for the chosen account, then repaints the name and avatars.
            ApiRequests.reinitialize(false, false, null);

            refreshUserInfo();
        }
    }

    @Override
    public void onCancel2(int requestId, Object data) {
    }

    @Override
    protected void onSendRequested() {
    }

    @Override
    protected void onSubmitText(String text) {
    }

    @Override
    public void showResult(String tag, Object data) {
        // Only a result whose tag matches the pending upload and that carries a user updates the
        // avatars; the progress dialog is hidden for any result.
        if (TextUtils.equals(pendingUploadId, tag) && data != null && data instanceof VKApiUserFull) {
            VKApiUserFull user = (VKApiUserFull) data;
            getImageLoader().loadImage(UserFormatter.getPhotoUrl(user), avatarView, R.drawable.person_image_empty_svg);
            getImageLoader().displayImage(UserFormatter.getPhotoUrl(user), menuAvatarView, R.drawable.person_image_empty_small_svg);
        }
        hideProgressDialog();
    }

    @Override
    public void onRequestError(String tag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        // Errors and failures also hide the progress dialog, after the base class has handled
        // them.
        super.onRequestError(tag, exception, request);
        hideProgressDialog();
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        super.onRequestFailed(tag, exception, request);
        hideProgressDialog();
    }

    @Override
    public void onPreviewReady(final String filePath, Bitmap bitmap) {
        showLoading();
        // The current user id is stored as a string and parsed here; the returned tag is kept so
        // the upload's result can be matched later.
        pendingUploadId = ApiRequests.uploadProfilePhoto(Integer.parseInt(ApiRequests.getInstance().getCurrentUserId()), new File(filePath), commandReceiver);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from a web settings page ends here and is not passed on; every other
        // result goes to the base class.
        if (requestCode == 1927 && resultCode == Activity.RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
