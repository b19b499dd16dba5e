/*
 * PIN screen that either checks the stored four-digit PIN or asks for a new one twice, with an
 * optional fingerprint path. The type argument picks the mode: types 0, 1, 2, 4, 5 and 6 check
 * against the PIN loaded in onActivityCreated and show four dots. Every other type shows eight
 * dots for the new PIN and its confirmation. A text watcher on a hidden input redraws the dots on
 * each keystroke and checks the code once it is full. Success leads to completeAuthentication,
 * which acts on the type and finishes the activity.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.IntentFactory;
import app.dialog.MessageDialog;
import fingerprint.FingerprintAuthenticator;
import util.Logger;
import settings.AppSettings;

public class PinFragment extends BaseFragment implements FingerprintAuthenticator.FingerprintAuthCallback {

    /**
     * Holds either 4 or 8 dots. Its length is also the input length at which the entered code is
     * checked.
     */
    private ImageView[] pinDots;
    private EditText pinInput;
    private ImageView pinStatusIcon;
    /**
     * Loaded from AppSettings in onActivityCreated. In set mode it is overwritten with the
     * confirmed new PIN, which completeAuthentication then saves.
     */
    private String storedPin;
    private View forgotPinView;
    /**
     * Counts wrong entries; the forgot-PIN link appears when it reaches exactly 3.
     */
    private int failedAttempts;
    private int pinType;
    /**
     * Stays null unless check mode found usable fingerprint hardware, so every use is
     * null-checked.
     */
    private FingerprintAuthenticator fingerprintAuth;

    public static PinFragment newInstance(int type) {
        PinFragment fragment = new PinFragment();

        Bundle args = new Bundle();
        args.putInt("EXTRA_TYPE", type);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);

        View rootView = inflater.inflate(R.layout.fragment_pin, container, false);

        // Relies on the arguments set by newInstance; a type of 0 is used when the key is absent.
        pinType = getArguments().getInt("EXTRA_TYPE", 0);

        // Fingerprint UI is hidden by default. It is shown only in check mode when hardware
        // exists, fingerprints are enrolled and the app setting allows it.
        rootView.findViewById(R.id.fingerprint_container).setVisibility(View.GONE);

        if (isPinType()) {

            pinDots = new ImageView[4];
            pinDots[0] = (ImageView) rootView.findViewById(R.id.f1);
            pinDots[1] = (ImageView) rootView.findViewById(R.id.f2);
            pinDots[2] = (ImageView) rootView.findViewById(R.id.f3);
            pinDots[3] = (ImageView) rootView.findViewById(R.id.f4);

            rootView.findViewById(R.id.pin_layout).setVisibility(View.GONE);

            // fingerprint checks:
            FingerprintManager mgr = getContext().getSystemService(FingerprintManager.class);
            if (mgr == null) {
                mgr = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            }
            if (mgr != null && mgr.isHardwareDetected() && mgr.hasEnrolledFingerprints() && AppSettings.isFingerprintEnabled()) {
                rootView.findViewById(R.id.fingerprint_container).setVisibility(View.VISIBLE);
                fingerprintAuth = new FingerprintAuthenticator(mgr,
                        (ImageView) rootView.findViewById(R.id.fingerprint_icon),
                        (TextView) rootView.findViewById(R.id.fingerprint_status),
                        this);
            }

        } else {
            // new PIN is entered twice
            pinDots = new ImageView[8];
            // The first four dots show the first entry of the new PIN and the last four show the
            // confirmation.
            pinDots[0] = (ImageView) rootView.findViewById(R.id.f1_1);
            pinDots[1] = (ImageView) rootView.findViewById(R.id.f2_1);
            pinDots[2] = (ImageView) rootView.findViewById(R.id.f3_1);
            pinDots[3] = (ImageView) rootView.findViewById(R.id.f4_1);
            pinDots[4] = (ImageView) rootView.findViewById(R.id.f1);
            pinDots[5] = (ImageView) rootView.findViewById(R.id.f2);
            pinDots[6] = (ImageView) rootView.findViewById(R.id.f3);
            pinDots[7] = (ImageView) rootView.findViewById(R.id.f4);
        }

        // Tapping the area toggles the keyboard, since digits are typed into the input rather than
        // shown in it.
        rootView.findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard();
            }
        });

        forgotPinView = rootView.findViewById(R.id.text_forgot);
        forgotPinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = MessageDialog.newInstanceWithCancel(0, 0, TheApp.getContext().getString(R.string.label_forgot_pin), TheApp
                        .getContext().getString(R.string.label_forgot_pin_help), TheApp.getContext().getString(R.string.button_ok), false, null, 0);
                dialog.setCancelable(true);
                showDialog(dialog, "pin_help");
            }
        });

        pinStatusIcon = (ImageView) rootView.findViewById(R.id.pin_status);

        pinInput = (EditText) rootView.findViewById(R.id.text);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                int len = text.length();
                // Clears the previous ok or fail icon as soon as a new attempt starts.
                if (len == 1) {
                    pinStatusIcon.setImageResource(0);
                }

                updatePinDots(len);

                // In check mode the whole text must equal storedPin, and a null stored PIN never
                // matches. In set mode the two halves must match, so "12341234" succeeds with
                // "1234" while "12341243" fails.
                if (len == pinDots.length) {
                    boolean ok;
                    String newPin;
                    if (isPinType()) {
                        ok = TextUtils.equals(text, storedPin);
                        newPin = text.substring(0, 4);
                    } else {
                        ok = TextUtils.equals(text.substring(0, 4), text.substring(4, 8));
                        newPin = text.substring(0, 4);
                    }
                    if (ok) {
                        // PIN is correct
                        pinStatusIcon.setImageResource(R.drawable.pin_ok_svg);

                        // store correct PIN
                        storedPin = newPin;

                        completeAuthentication();
                    } else {
                        // incorrect PIN, reset it
                        pinStatusIcon.setImageResource(R.drawable.pin_fail_svg);

                        // Only incremented here; the link shows on the third failure and stays
                        // visible after later ones.
                        failedAttempts++;
                        if (failedAttempts == 3) {
                            forgotPinView.setVisibility(View.VISIBLE);
                        }

                        // a bit later reset the input
                        pinInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pinInput.setText("");
                            }
                        }, 100L);
                    }
                }
            }
        });

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops in onPause and restarts in onResume, so fingerprint reading only runs
        // while the screen is in front.
        if (fingerprintAuth != null) {
            fingerprintAuth.stopListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        pinInput.requestFocus();
        if (fingerprintAuth != null) {
            fingerprintAuth.startListening(null);
        }
    }

    /**
     * Returns true for the types that verify the existing PIN; any other value is treated as
     * setting a new PIN.
     */
    private boolean isPinType() {
        return pinType == 0
                || pinType == 4
                || pinType == 1
                || pinType == 2
                || pinType == 5
                || pinType == 6;
    }

    /**
     * The first count dots are filled and tinted with the window colour, and the rest are empty
     * and grey. A count above the number of dots only fills them all.
     */
    private void updatePinDots(int count) {
        int fillColor = getWindowColor();
        int gray = TheApp.getContext().getResources().getColor(R.color.navdrawer_icon_tint);
        for (int i = 0; i < count; i++) {
            if (i >= pinDots.length) {
                break;
            }
            pinDots[i].setImageResource(R.drawable.pin_fill_svg);
            pinDots[i].setColorFilter(fillColor, PorterDuff.Mode.SRC_ATOP);
        }

        for (int i = count; i < pinDots.length; i++) {
            pinDots[i].setImageResource(R.drawable.pin_empty_svg);
            pinDots[i].setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onError() {
        // An authenticator error just stops listening, leaving PIN entry as the way forward.
        if (fingerprintAuth != null) {
            fingerprintAuth.stopListening();
        }
    }

    @Override
    public void onFingerprintFailure() {
        // show all dots filled, then finish shortly after
        updatePinDots(4);

        pinInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeAuthentication();
            }
        }, 1200L);
    }

    /**
     * Does nothing if the fragment is detached. Otherwise the action depends on the type: open
     * home or resume, clear the PIN, switch the PIN option on or off, report RESULT_OK to the
     * caller, or save the new PIN. The activity is finished in every case.
     */
    private void completeAuthentication() {
        Activity activity = getActivity();
        if (activity != null) {
            hideKeyboard(pinInput);
            if (pinType == 0) {
                startActivity(IntentFactory.createHomeIntent());
            } else if (pinType == 1) {
                startActivity(IntentFactory.createResumeIntent());
            } else if (pinType == 2) {
                AppSettings.setPin(null, true);
            } else if (pinType == 5) {
                AppSettings.setPinOption(true, true);
            } else if (pinType == 6) {
                AppSettings.setPinOption(false, true);
            } else if (pinType == 4) {
                activity.setResult(Activity.RESULT_OK);
            } else {
                AppSettings.setPin(storedPin, false);
            }
            activity.finish();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded here, so a check attempt only has a stored PIN to compare against once the
        // activity exists.
        storedPin = AppSettings.getPin();
    }
}
