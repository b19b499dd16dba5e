package fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevik.reader.R;

/**
 * Listens for a fingerprint on the system's sensor while the PIN screen shows, and tells that
 * screen what came of it through its icon, its status line and the callback.
 */
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintAuthCallback {
        /** The sensor gave up (locked out, cancelled by the system): the PIN is still asked. */
        void onError();

        /** The fingerprint ended the check: the PIN screen lets the user in. */
        void onFingerprintFailure();
    }

    private final FingerprintManager manager;
    private final ImageView icon;
    private final TextView status;
    private final FingerprintAuthCallback callback;
    private CancellationSignal cancellation;

    public FingerprintAuthenticator(FingerprintManager manager, ImageView icon, TextView status, FingerprintAuthCallback callback) {
        this.manager = manager;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        cancellation = new CancellationSignal();
        icon.setImageResource(R.drawable.pin_empty_svg);
        status.setText(R.string.label_fingerprint_hint);
        manager.authenticate(cryptoObject, cancellation, 0, this, null);
    }

    public void stopListening() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        icon.setImageResource(R.drawable.pin_ok_svg);
        status.setText(R.string.label_fingerprint_recognized);
        callback.onFingerprintFailure();
    }

    @Override
    public void onAuthenticationFailed() {
        icon.setImageResource(R.drawable.pin_fail_svg);
        status.setText(R.string.label_fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence message) {
        // a cancel of our own (stopListening) is no error to show
        if (cancellation == null) {
            return;
        }
        icon.setImageResource(R.drawable.pin_fail_svg);
        status.setText(message);
        callback.onError();
    }
}
