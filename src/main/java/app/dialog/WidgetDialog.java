/*
 * Shows one of several widget promotion cards picked by type. Its title, message, image and
 * overlay come from arrays indexed by that type. Confirm and cancel both send the type back
 * through DialogListener.onConfirm or onCancel2, or finish an activity that is not a listener, and
 * then dismiss. The Builder only stores the id and the type in the arguments.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import app.newsfeed.WidgetImages;
import util.WidgetContent;

public class WidgetDialog extends DialogFragment
{
	/**
	 * Request id sent back in both callbacks.
	 */
	private int dialogId;

	/**
	 * Stores only the id and the type, and the type defaults to 0 when setType is not called.
	 */
	public static class Builder
	{
		private int dialogId;
        private int type = 0;

        public Builder(int dialogId){
            this.dialogId = dialogId;
        }

		public WidgetDialog build()
		{
			WidgetDialog f = new WidgetDialog();

			Bundle args = new Bundle();

			args.putInt("dialog_id", dialogId);
			args.putInt("type", type);

			f.setArguments(args);

			return f;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

	}
	
	public static WidgetDialog newInstance(int requestId, int type)
	{
		return new Builder(requestId).setType(type).build();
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
		// final so the click handlers can capture it. It has to be a valid index into every
		// content array below.
		final int type = getArguments().getInt("type");
		dialogId = getArguments().getInt("dialog_id");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_custom_widget, null);
		
		TextView titleView = (TextView) root.findViewById(R.id.title);
		TextView messageView = (TextView) root.findViewById(R.id.message);
		AppCompatImageView image = (AppCompatImageView)root.findViewById(R.id.image);
        AppCompatImageView imageOver = (AppCompatImageView)root.findViewById(R.id.image_over);

		TextView confirm = (TextView) root.findViewById(R.id.dialog_custom_confirm);
		TextView cancel = (TextView) root.findViewById(R.id.dialog_custom_cancel);
		
		// The same type indexes WidgetContent.titles, messages and images and
		// WidgetImages.overlays, so these arrays have to stay lined up entry for entry.
		titleView.setText(WidgetContent.titles[type]);
		messageView.setText(WidgetContent.messages[type]);
		image.setImageResource(WidgetContent.images[type]);
        // The overlay is skipped only for premium users on type 0. For example, a premium user
        // still sees it on type 2, and a non-premium user sees it on type 0.
        if(!TheApp.isPremium() || type != 0){
            imageOver.setImageResource(WidgetImages.overlays[type]);
        }
		
		confirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
                // Sends the type as the extra so the activity knows which card was accepted.
                Activity activity = getActivity();
                if(activity != null){
                    if(activity instanceof DialogListener){
                        ((DialogListener)activity).onConfirm(dialogId, type);
                    }else{
                        activity.finish();
                    }
                }
                // Any exception from dismiss is ignored so the tap cannot crash.
                try{
                    dismiss();
                }catch (Exception e){}
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Mirrors confirm but calls onCancel2, again passing the type.
                Activity activity = getActivity();
                if(activity != null){
                    if(activity instanceof DialogListener){
                        ((DialogListener)activity).onCancel2(dialogId, type);
                    }else{
                        activity.finish();
                    }
                }
                // Any exception from dismiss is ignored here too.
                try{
                    dismiss();
                }catch (Exception e){}
            }
        });

        builder.setView(root);

        return builder.create();
	}
}
