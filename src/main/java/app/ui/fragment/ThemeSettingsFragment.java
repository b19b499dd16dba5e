/*
 * Theme settings screen: it lets the user pick a theme, open day theme settings and control the
 * background image. onCreateView builds the views and shows either the theme selector or the day
 * theme row, depending on whether the day theme is available. onActivityCreated then loads the
 * checkbox states from AppSettings and attaches their listeners. onResume hides the separate-image
 * promo and refreshes the day theme label. Picking a theme returns through onConfirm with request
 * id 7000, which saves the index and restarts the app. A chosen image goes through uploadUri into
 * FileUploadTask, and onPostUpload shows the result.
 */
package app.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import settings.AppSettings;
import app.dialog.ThemePickerDialogFragment;
import com.welvevik.vkfree.ui.SettingsActivity;
import util.Logger;

public class ThemeSettingsFragment extends AttachmentsFragment {

    private View separateImagePromoView;
    private AppCompatCheckBox bgImageCheckBox;
    private AppCompatCheckBox bgTransparentCheckBox;
    private AppCompatCheckBox separateImageCheckBox;
    private TextView themesSelectorView;
    private ImageView backgroundImageView;
    private TextView themeNameView;
    private View imagesSelectorView;
    private View loadingView;
    private View rootView6;

    public ThemeSettingsFragment() {
    }

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    public static ThemeSettingsFragment newInstance() {
        ThemeSettingsFragment f = new ThemeSettingsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Called on every resume, so the promo and its checkbox stay hidden even though the layout
     * contains them.
     */
    private void hideSeparateImagePromo() {
        separateImagePromoView.setVisibility(View.GONE);
        separateImageCheckBox.setVisibility(View.GONE);
    }

    /**
     * Shows the short "always" label, or the start and end joined by " - "; a start of 7 and an
     * end of 22 would read "7 - 22".
     */
    private void updateThemeLabel() {
        StringBuilder sb = new StringBuilder();

        if (AppSettings.isDayThemeAlways()) {
            sb.append(TheApp.getContext().getString(R.string.label_day_theme_always_short));
        } else {
            sb.append(AppSettings.getDayThemeStart());
            sb.append(" - ");
            sb.append(AppSettings.getDayThemeEnd());
        }
        themeNameView.setText(sb.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);
        rootView6 = inflater.inflate(R.layout.fragment_settings_themes, container, false);
        loadingView = rootView6.findViewById(R.id.loading);

        bgImageCheckBox = (AppCompatCheckBox) rootView6.findViewById(R.id.checkbox_bg_image);
        bgTransparentCheckBox = (AppCompatCheckBox) rootView6.findViewById(R.id.checkbox_bg_transparent);
        separateImageCheckBox = (AppCompatCheckBox) rootView6.findViewById(R.id.checkbox_separate_image);
        separateImagePromoView = rootView6.findViewById(R.id.checkbox_separate_image_promo);
        backgroundImageView = (ImageView) rootView6.findViewById(R.id.image);
        themesSelectorView = (TextView) rootView6.findViewById(R.id.themes_selector);

        // Theme names, indexed by the stored theme index.
        String[] entries = TheApp.getContext().getResources().getStringArray(R.array.entries_themes);

        themesSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request id 7000 is what onConfirm checks to apply the picked theme.
                final DialogFragment dialog = ThemePickerDialogFragment.newInstance(7000);
                dialog.setCancelable(true);
                showDialog(dialog, "tag_dialog_themes");
            }
        }
        );

        View daySettings = rootView6.findViewById(R.id.day_theme_settings);
        daySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity context = getActivity();
                // The cast assumes the host is SettingsActivity; when the fragment has no
                // activity, the click does nothing.
                if (context != null) {
                    ((SettingsActivity) context).showDayThemeSettings();
                }
            }
        }
        );

        // Reuses a user-row layout: the avatar is hidden, the name slot holds the title and the
        // role slot becomes the theme label.
        daySettings.findViewById(R.id.user_avatar).setVisibility(View.GONE);
        ((TextView) daySettings.findViewById(R.id.user_name)).setText(TheApp.getContext().getString(R.string.label_day_theme_settings));
        themeNameView = (TextView) daySettings.findViewById(R.id.user_role);

        int stylePos = AppSettings.getThemeIndex();
        // Falls back to the first theme when the stored index is past the list; index 5 with 4
        // entries shows entry 0.
        if (stylePos >= entries.length) {
            stylePos = 0;
        }
        themesSelectorView.setText(entries[stylePos]);

        imagesSelectorView = rootView6.findViewById(R.id.images_selector);
        imagesSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimplePhotoChooser();
            }
        }
        );
        // Only one of the two is shown: the day theme row when it is available, the plain theme
        // selector otherwise.
        if (!TheApp.isDayThemeAvailable()) {
            daySettings.setVisibility(View.GONE);
        } else {
            themesSelectorView.setVisibility(View.GONE);
        }
        return rootView6;
    }

    /**
     * The main background checkbox is not disabled here, so images can always be turned back on;
     * the preview drops to half opacity when they are off.
     */
    private void setImageControlsEnabled(boolean enabled) {
        separateImageCheckBox.setEnabled(enabled);
        bgTransparentCheckBox.setEnabled(enabled);
        imagesSelectorView.setEnabled(enabled);
        backgroundImageView.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();

        hideSeparateImagePromo();

        // The label is refreshed only when its row is shown, so changes made in day theme settings
        // appear on return.
        if (TheApp.isDayThemeAvailable()) {
            updateThemeLabel();
        }
    }

    @Override
    public void onCancel2(int requestId, Object data) {
    }

    @Override
    protected void onSendRequested() {
    }

    @Override
    public void onConfirm(int requestId, Object data) {
        if (requestId == 7000) {
            int which = (Integer) data;
            // The app restarts so the new theme takes effect.
            AppSettings.setThemeIndex(which, true);
            TheApp.restart(getActivity());
        }
    }

    @Override
    protected void onSubmitText(String text) {
    }

    @Override
    protected void uploadUri(Uri uri) {
        new FileUploadTask(null).execute(uri);
    }

    @Override
    protected void onPostUpload(String tag) {
        // An empty tag leaves the preview unchanged; otherwise the tag is used as the image
        // source.
        if (!TextUtils.isEmpty(tag)) {
            backgroundImageView.setVisibility(View.VISIBLE);
            getImageLoader().displayImage(tag, backgroundImageView, R.drawable.bg_default_image);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each checkbox gets its stored state before its listener is attached, so restoring the
        // state does not write the setting back.
        bgImageCheckBox.setChecked(AppSettings.isBackgroundImageEnabled());
        bgImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Turning background images off also disables the controls that depend on them.
                AppSettings.setBackgroundImageEnabled(checked, false);
                setImageControlsEnabled(checked);
            }
        }
        );
        bgTransparentCheckBox.setChecked(AppSettings.isBackgroundTransparent());
        bgTransparentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                AppSettings.setBackgroundTransparent(checked, false);
            }
        }
        );
        separateImageCheckBox.setChecked(AppSettings.isSeparateImageEnabled());
        separateImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                AppSettings.setSeparateImageEnabled(checked, false);
            }
        }
        );

        // The saved background is shown only when a URL is stored; otherwise the preview keeps the
        // visibility set by the layout.
        final String backgroundImageUrl = AppSettings.getBackgroundImageUrl();
        if (!TextUtils.isEmpty(backgroundImageUrl)) {
            backgroundImageView.setVisibility(View.VISIBLE);
            getImageLoader().displayImage(backgroundImageUrl, backgroundImageView, R.drawable.bg_default_image);
        }

        // Brings the dependent controls in line with the stored flag, since the listener only
        // fires on later changes.
        setImageControlsEnabled(AppSettings.isBackgroundImageEnabled());
    }
}
