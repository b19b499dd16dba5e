/*
 * Lets the user turn on, change or remove a PIN and turn fingerprint unlock on or off. Each choice
 * opens a separate screen through IntentFactory, so the screen keeps no state of its own: onResume
 * calls bindState, which rebuilds every control from stored settings. A dialog explains a missing
 * lock screen or missing enrolled fingerprints, and its confirm button, handled in onConfirm,
 * opens the system security settings.
 */
package app.ui.fragment;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ArrowDrawable;

import api.IntentFactory;
import settings.AppSettings;
import app.dialog.MessageDialog;
import util.Logger;

public class PinSettingsFragment extends BaseFragment {

    private View rootView;
    private View loadingView;

    private TextView pinSelector;

    private AppCompatCheckBox pinCheckBox;
    private AppCompatCheckBox fingerprintCheckBox;
    private TextView pinPromo;

    /**
     * Rebuilds the whole screen from stored settings. It is called from onResume, so changes made on the
     * pin screens show up here.
     */
    private void bindState() {
        pinPromo.setVisibility(View.GONE);

        this.pinCheckBox.setVisibility(View.VISIBLE);

        boolean hasPassCode = !TextUtils.isEmpty(AppSettings.getPinCode());

        // The listener is detached while the checkbox is set from storage, so this programmatic
        // change does not launch the set or remove screen.
        this.pinCheckBox.setOnCheckedChangeListener(null);
        this.pinCheckBox.setChecked(hasPassCode);
        this.pinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // The checkbox state is not saved here. The result of the launched screen is read
                // back in bindState on the next onResume.
                if (checked) {
                    startActivity(IntentFactory.getSetPinIntent());
                } else {
                    startActivity(IntentFactory.getRemovePinIntent());
                }
            }
        });

        // Changing the PIN and using fingerprint unlock are offered only while a PIN exists.
        // Without one, both controls are hidden.
        if (hasPassCode) {
            pinSelector.setVisibility(View.VISIBLE);
            pinSelector.setText(R.string.label_change_pin_code);
            pinSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(IntentFactory.getChangePinIntent());
                }
            });

            KeyguardManager keyguardManager = getContext().getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getContext().getSystemService(FingerprintManager.class);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                // Device support fingerprint
                fingerprintCheckBox.setVisibility(View.VISIBLE);
                fingerprintCheckBox.setOnCheckedChangeListener(null);
                // The box shows as checked only if all three hold: the device has a secure lock
                // screen, at least one fingerprint is enrolled, and the app setting is on. A
                // device with no enrolled fingerprints therefore shows it unchecked, whatever the
                // setting says.
                fingerprintCheckBox.setChecked(keyguardManager.isKeyguardSecure()
                        && fingerprintManager.hasEnrolledFingerprints() && AppSettings.isFingerprintEnabled());
                fingerprintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @TargetApi(23)
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        if (!checked) {
                            startActivity(IntentFactory.getDisableFingerprintIntent());
                        } else {
                            // If the device is not ready for fingerprint unlock, the box is
                            // reverted and a dialog names which requirement is missing. The enable
                            // screen opens only when both checks pass.
                            if (!keyguardManager.isKeyguardSecure()) {
                                b.setChecked(false);
                                PinSettingsFragment.this.showFingerprintDialog(R.string.label_lock_screen_not_set_title);
                            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                                b.setChecked(false);
                                showFingerprintDialog(R.string.label_fingerprint_not_set_title);
                            } else {
                                startActivity(IntentFactory.getEnableFingerprintIntent());
                            }
                        }
                    }
                });
            } else {
                fingerprintCheckBox.setVisibility(View.GONE);
            }
        } else {
            pinSelector.setVisibility(View.GONE);
            fingerprintCheckBox.setVisibility(View.GONE);
        }
    }

    public static PinSettingsFragment newInstance() {
        PinSettingsFragment fragment = new PinSettingsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The dialog id 10 is the same one onConfirm handles, so confirming opens the system security
     * settings. The tag identifies this dialog to showDialog.
     */
    private void showFingerprintDialog(int messageId) {
        androidx.fragment.app.DialogFragment dlg = MessageDialog.newInstanceWithCancel(
                10,
                0,
                TheApp.getInstance().getString(messageId),
                TheApp.getInstance().getString(R.string.label_fingerprint_not_set_message),
                TheApp.getInstance().getString(R.string.settings_title_security),
                true,
                null,
                0);
        dlg.setCancelable(true);
        showDialog(dlg, "tag_dialog_set_fingerprint");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(32);
        View rootView = inflater.inflate(R.layout.fragment_settings_pin, container, false);
        // The field keeps the inflated root, which the local variable of the same name hides
        // within this method.
        this.rootView = rootView;
        loadingView = rootView.findViewById(R.id.loading);

        this.pinSelector = (TextView) rootView.findViewById(R.id.pincode_selector);
        this.pinCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_pincode);
        this.fingerprintCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_fingerprint);
        this.pinPromo = (TextView) rootView.findViewById(R.id.pincode_promo);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindState();
    }

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each checkbox gets its own drawable instance rather than sharing one.
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to the
        // intrinsic size first.
        Drawable arrowDr = new ArrowDrawable(getActivity());
        arrowDr.setBounds(0, 0, arrowDr.getIntrinsicWidth(), arrowDr.getIntrinsicHeight());
        this.pinCheckBox.setCompoundDrawables(null, null, arrowDr, null);

        arrowDr = new ArrowDrawable(getActivity());
        arrowDr.setBounds(0, 0, arrowDr.getIntrinsicWidth(), arrowDr.getIntrinsicHeight());
        this.fingerprintCheckBox.setCompoundDrawables(null, null, arrowDr, null);
    }

    @Override
    public void onCancel2(int dialogId, Object extra) {

    }

    @Override
    public void onConfirm(int dialogId, Object extra) {
        switch (dialogId) {
            case 10:
                // Opens the system security settings, where the user can set a lock screen or
                // enroll a fingerprint.
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                break;

        }
    }
}
