/*
 * Shows a captcha image with a text field and reports the typed answer to the hosting activity.
 * The factory methods pack the request id and a CaptchaData into the fragment arguments, and
 * onCreateDialog reads them back, loads the image and wires the buttons. On confirm the answer is
 * written into that same CaptchaData, which is then passed to DialogListener.onConfirm. Cancel
 * calls onCancel2 with no extra. Each path reaches the activity only when it implements
 * DialogListener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.io.Serializable;

import image.ImageLoader;
import net.ApiRequest;

public class CaptchaDialog extends DialogFragment
{

	/**
	 * Everything needed to show and answer one captcha. It travels through the argument Bundle as
	 * a Serializable, and answer stays null until the user confirms.
	 */
	public static class CaptchaData implements Serializable
	{
		public String imageUrl;
		public String sid;
		public String answer;
		public String message;
		/**
		 * The request that raised the captcha, kept so the listener can act on it once the answer
		 * comes back.
		 */
		public ApiRequest<?> error;
	}

	private int dialogId;
	private CaptchaData captcha;
	private EditText captchaInput = null;
	
	/**
	 * Builds the dialog from a captcha error, copying its image address and sid and keeping the
	 * message and the request alongside.
	 */
	public static CaptchaDialog newInstance(int requestId, ExceptionWithErrorCode.CaptchaInfo cap, String message, ApiRequest<?> error)
	{
		CaptchaDialog f = new CaptchaDialog();

		Bundle args = new Bundle();
		args.putInt("dialog_id", requestId);
		
		CaptchaData captcha = new CaptchaData();
		captcha.imageUrl = cap.captchaImg;
		captcha.sid = cap.captchaSid;
		captcha.message = message;
		captcha.error = error;
		args.putSerializable("captcha", captcha);
		
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Variant with only sid and image, so message, error and answer stay null.
	 */
	public static CaptchaDialog newInstanceSimple(int requestId, String sid, String imageUrl)
	{
		CaptchaDialog f = new CaptchaDialog();

		Bundle args = new Bundle();
		args.putInt("dialog_id", requestId);
		
		CaptchaData captcha = new CaptchaData();
		captcha.imageUrl = imageUrl;
		captcha.sid = sid;
		
		args.putSerializable("captcha", captcha);
		
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Without a dialog there is no window to size or configure.
		if (getDialog() == null)
			return;
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
		getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Keeps the keyboard up so the answer can be typed right away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Fields are read from the arguments on every creation, so they are restored when the
		// fragment is recreated.
		dialogId = getArguments().getInt("dialog_id");
		captcha = (CaptchaData) getArguments().getSerializable("captcha");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_captcha, null);
		
		ImageView image = (ImageView) root.findViewById(R.id.image);
		
		TextView cancel = (TextView) root.findViewById(R.id.dialog_custom_cancel);
		TextView confirm = (TextView) root.findViewById(R.id.dialog_custom_confirm);
		captchaInput = (EditText) root.findViewById(R.id.edit);
		
		confirm.setText(getString(R.string.button_ok).toUpperCase());
		cancel.setText(getString(android.R.string.cancel).toUpperCase());
		
		// The placeholder drawable shows until the captcha image has loaded.
		ImageLoader.getInstance(getActivity()).loadImage(captcha.imageUrl, image, R.drawable.bg_default_image);
		
		confirm.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);

        confirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
                String text = captchaInput.getText().toString();
                // An empty answer only shows a toast and leaves the dialog open.
                if(TextUtils.isEmpty(text)){
                    Toast.makeText(getActivity(), TheApp.getAppContext().getString(R.string.label_invalid_captcha), Toast.LENGTH_SHORT).show();
                }else{
                    FragmentActivity activity = getActivity();
                    if(activity != null && activity instanceof DialogListener) {
                        // The answer is set on the shared CaptchaData just before it is handed
                        // over. The dismiss below runs even when the activity is not a listener.
                        captcha.answer = text;
                        ((DialogListener) getActivity()).onConfirm(dialogId, captcha);
                    }
                    dismiss();
                }
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
                // Cancel sends null as the extra, so the listener gets no CaptchaData on this
                // path.
                FragmentActivity activity = getActivity();
                if(activity != null && activity instanceof DialogListener) {
                    ((DialogListener) activity).onCancel2(dialogId, null);
                }
                dismiss();
			}
		});

        builder.setView(root);
        return builder.create();
	}
}
