/*
 * Shows a general message dialog whose content and buttons come from arguments written by Builder.
 * These cover title, message, confirm and cancel text, an optional extra string, and a type that
 * adds a progress bar, an image or a rating bar. Button taps go to the activity through
 * DialogListener, or finish the activity when it does not implement it. While the fragment is
 * attached, a local broadcast receiver moves the progress bar and rewrites the message with upload
 * counts. It is registered in onAttach and unregistered in onDestroy.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import settings.AppSettings;

public class MessageDialog extends DialogFragment
{
	/**
	 * Request id sent back to the listener. One particular value also adds the "do not show"
	 * option and forces stacked buttons.
	 */
	private int dialogId;
	/**
	 * Sent back as the extra by confirm, cancel and the "do not show" option. The rating type
	 * sends an int instead.
	 */
	private String extra;
    private TextView messageView;
	private ProgressBar progressBar;
	private RatingBar ratingBar;
	/**
	 * Format string for the progress text, filled with progress and then total. It can be replaced
	 * through setUploadedTextRes.
	 */
	private int uploadedTextRes = R.string.label_uploaded;

	/**
	 * Collects the options and writes every one of them into the argument Bundle. Strings that
	 * were never set are stored as null and read back as null.
	 */
	public static class Builder
	{
		private int dialogId;
		private String title;
		private String message;
        /**
         * 0 means a plain message with no extra widget.
         */
        private int type = 0;
		private String confirmText = null;
		private String extra = null;
		private int extraImage = 0;
		private boolean hasCancel = false;
		private String cancelText = null;
        private boolean needHtml = false;

        public Builder(int dialogId, String title, String message){
            this.dialogId = dialogId;
            this.title = title;
            this.message = message;
        }

        /**
         * Each call creates a new fragment with a new Bundle, so one Builder can produce several
         * dialogs.
         */
        public MessageDialog build(){
            MessageDialog f = new MessageDialog();

            Bundle args = new Bundle();

            args.putInt("dialog_id", dialogId);
            args.putInt("type", type);
            args.putString("title", title);
            args.putString("message", message);
            args.putString("confirm_text", confirmText);
            args.putString("extra", extra);
            args.putInt("extra_image", extraImage);
            args.putBoolean("has_cancel", hasCancel);
            args.putString("cancel_text", cancelText);
            args.putBoolean("need_html", needHtml);

            f.setArguments(args);

            return f;
        }

        public Builder setConfirmText(String text) {
            this.confirmText = text;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setExtraImage(int extraImage) {
            this.extraImage = extraImage;
            return this;
        }

        // a cancel text also turns the cancel button on
        public Builder setCancelText(String cancelText) {
            this.hasCancel = true;
            this.cancelText = cancelText;
            return this;
        }

        /**
         * With hasCancel true and no cancel text, the button shows the platform "Cancel" label.
         */
        public Builder setHasCancel(boolean hasCancel) {
            this.hasCancel = hasCancel;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }
    }

	/**
	 * Sets only the type, so there is no cancel button and confirm reads OK.
	 */
	public static MessageDialog newInstance(int requestId, int type, String title, String message)
	{
        return new Builder(requestId, title, message).setType(type).build();
	}
	
	public static MessageDialog newInstanceWithCancel(int requestId, int type, String title, String message, String confirm, boolean hasCancel , String extra, int extraImage)
	{
        return new Builder(requestId, title, message).setType(type).setConfirmText(confirm).setHasCancel(hasCancel).setExtra(extra).setExtraImage(extraImage).build();
	}
	
	/**
	 * setCancelText turns the cancel button on, so dialogs from this method always show it.
	 */
	public static MessageDialog newInstanceFull(int requestId, int type, String title, String message, String confirm, boolean hasCancel , String extra, int extraImage, String cancel)
	{
        return new Builder(requestId, title,message).setType(type).setConfirmText(confirm).setExtra(extra).setCancelText(cancel).setExtraImage(extraImage).build();
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onAttach, so the receiver gets no more updates once the
		// fragment is destroyed.
		LocalBroadcastManager.getInstance(TheApp.getAppContext()).unregisterReceiver(progressReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (getDialog() == null)
			return;
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
		getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		int type = getArguments().getInt("type");
		String confirmText = getArguments().getString("confirm_text");
		String cancelText = getArguments().getString("cancel_text");
		// Defaults to false when the key is missing.
		boolean html = getArguments().getBoolean("need_html", false);
		extra = getArguments().getString("extra");
		
		boolean hasCancel = getArguments().getBoolean("has_cancel");
		
		dialogId = getArguments().getInt("dialog_id");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_custom, null);
		
		TextView titleView = (TextView) root.findViewById(R.id.title);
		messageView = (TextView) root.findViewById(R.id.message);
		TextView confirm = (TextView) root.findViewById(R.id.dialog_custom_confirm);
		TextView cancel = (TextView) root.findViewById(R.id.dialog_custom_cancel);
		TextView optionNotShow = (TextView) root.findViewById(R.id.dialog_custom_option);
		
		// a long confirm text, or the dialog with the "do not show" option, gets stacked buttons
		if(confirmText!=null && hasCancel){
            // The label is measured in upper case with the title's paint, the same way it is
            // shown. Example: with a dialog width of 300 px, a label 160 px wide is over 150 and
            // switches to stacked buttons, while 140 px stays side by side.
            Rect bounds = new Rect();
            String text = confirmText.toUpperCase();
            Paint textPaint = titleView.getPaint();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            if(bounds.width()>(width/2) || dialogId == 10066329){
                // Reassigning these three views means every listener set below attaches to the
                // stacked buttons. The side-by-side row is then hidden.
                cancel = (TextView) root.findViewById(R.id.dialog_custom_cancel_stacked);
                confirm = (TextView) root.findViewById(R.id.dialog_custom_confirm_stacked);
                optionNotShow = (TextView) root.findViewById(R.id.dialog_custom_option_stacked);
                root.findViewById(R.id.dialog_custom_alongside_buttons).setVisibility(View.GONE);
                root.findViewById(R.id.dialog_custom_stacked_buttons).setVisibility(View.VISIBLE);
            }
        }

        // Only this id shows the extra option. When it also has a cancel button and confirm text,
        // its buttons are stacked whatever the text width.
        if(dialogId == 10066329) {
            optionNotShow.setVisibility(View.VISIBLE);
            optionNotShow.setText(R.string.btn_do_not_show);
            optionNotShow.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Turns the setting off before notifying. It then reports a confirm with the
                    // extra, or finishes an activity that is not a listener.
                    AppSettings.setDialogEnabled(false, false);
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (activity instanceof DialogListener)
                            ((DialogListener) activity).onConfirm(dialogId, extra);
                        else
                            activity.finish();
                    }
                    try{
                        dismiss();
                    }catch (Exception e){}
                }
            });
        }else{
            optionNotShow.setVisibility(View.GONE);
        }

		// Without hasCancel the cancel button keeps its layout visibility and gets no click
		// listener.
		if (hasCancel)
		{
			cancel.setVisibility(View.VISIBLE);
			cancel.setText(cancelText != null ? cancelText.toUpperCase() : getString(android.R.string.cancel).toUpperCase());
			cancel.setOnClickListener(new View.OnClickListener()
			{

                @Override
                public void onClick(View v)
                {
                    Activity activity = getActivity();
                    if(activity != null){
                        if(activity instanceof DialogListener)
                            ((DialogListener)activity).onCancel2(dialogId, extra);
                        else {
                            activity.finish();
                        }
                    }
                    try{
                        dismiss();
                    }catch (Exception e){}
                }
            });
        }
		
		// Confirm text is shown in upper case, and without one the OK label is used.
		if (confirmText != null)
			confirm.setText(confirmText.toUpperCase());
		else
			confirm.setText(getString(R.string.button_ok).toUpperCase());
		
		confirm.setVisibility(View.VISIBLE);
		
		progressBar = (ProgressBar) root.findViewById(R.id.progress);
		
		ratingBar = (RatingBar) root.findViewById(R.id.rating_bar);

        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        // types 1 and 2 show progress, 3 an image, 4 a rating bar
        if(type == 1 || type == 2){
            // Type 2 relabels confirm as Cancel, but a tap still runs the confirm handler below.
            // Type 1 hides confirm, so only a cancel button, if any, is left.
            progressBar.setVisibility(View.VISIBLE);
            if(type == 2){
                confirm.setText(getString(android.R.string.cancel).toUpperCase());
            }else{
                confirm.setVisibility(View.GONE);
            }
        } else if (type == 3) {
            ImageView imageView = (ImageView) root.findViewById(R.id.image);
            int extraImage = getArguments().getInt("extra_image", 0);
            // The image shows only for a positive resource id, and 0 leaves it hidden.
            if (extraImage > 0) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(extraImage);
            }
        }else if(type == 4){
            ratingBar.setVisibility(View.VISIBLE);
        }

		// With need_html set, the message is parsed as HTML markup instead of shown as literal
		// text.
		if(html) {
            messageView.setText(Html.fromHtml(message));
        }else{
            messageView.setText(message);
        }
		messageView.setVisibility(View.VISIBLE);
		
		confirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
                Activity activity = getActivity();
                if(activity != null){
                    if(activity instanceof DialogListener){
                        // The rating is truncated to an int, so 3.5 stars are reported as 3. A
                        // zero rating shows a toast and returns before dismiss, which keeps the
                        // dialog open.
                        if(type == 4){
                            float rate = ratingBar.getRating();
                            int res = (int) rate;
                            if(rate == 0){
                                Toast.makeText(activity, TheApp.getAppContext().getString(R.string.label_rating_select), Toast.LENGTH_SHORT).show();
                                return;
                            }else{
                                ((DialogListener)activity).onConfirm(dialogId, res);
                            }
                        }else{
                            ((DialogListener)activity).onConfirm(dialogId, extra);
                        }
                    }else{
                        // An activity that is not a listener is finished, and then the dialog is
                        // dismissed too.
                        activity.finish();
                    }
                }
                try{
                    dismiss();
                }catch (Exception e){}
            }
        });

        builder.setView(root);

        return builder.create();
	}

    /**
     * Handles progress broadcasts. It falls back to progress 0 and total 1 when the extras are
     * missing. The view updates are posted to the progress bar so they run on its UI thread.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // The receiver is registered in onAttach, before onCreateDialog finds the bar, so
            // early broadcasts are dropped here.
            if (progressBar == null)
                return;

            final int progress = intent.getIntExtra("com.welvevik.vkfree.EXTRA_PROGRESS", 0);
            final int total = intent.getIntExtra("com.welvevik.vkfree.EXTRA_TOTAL", 1);
            progressBar.post(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(total);
                    progressBar.setProgress(progress);

                    // Example: progress 3 and total 10 fill the format string with 3 and 10, and
                    // the result replaces the message text.
                    String currentValueString = String.format(TheApp.getAppContext().getString(uploadedTextRes), progress, total);
                    messageView.setText(currentValueString);
                }
            });
        }
    };
	
	/**
	 * Affects only the progress text built after the call, since the resource is read on each
	 * broadcast.
	 */
	public void setUploadedTextRes(int resId)
	{
		uploadedTextRes  = resId;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Registered on the application context for the progress action. Attach runs before the
		// views exist, which is why the receiver checks for a null bar.
		LocalBroadcastManager.getInstance(TheApp.getAppContext()).registerReceiver(progressReceiver, new IntentFilter("com.welvevik.vkfree.PROGRESS_UPDATE"));
	}
}
