/*
 * Shows a promotional dialog. Its image and install button both dismiss the dialog, log an
 * analytics event and then launch a fixed app, or open its store page when the app cannot be
 * launched. The close button only dismisses. The nested factory creates the fragment with an empty
 * argument Bundle.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.IntentFactory;
import util.Analytics;
import util.ClipboardUtils2;

public class HoroscopeDialog extends DialogFragment
{
    /**
     * Dismiss runs first, and any exception from it is swallowed so the event is still logged and
     * the launch still happens.
     */
    private void openHoroscopeApp() {
        try{
            dismiss();
        }catch (Exception e){}
        Analytics.logEvent("feature_widget", "widget_click_horoscope");
        openAppOrStore("info.food.cook");
    }


    /**
     * Holds no state; each create call returns a new fragment with empty arguments.
     */
    public static class HoroscopeDialogFactory
	{
		
		public HoroscopeDialog create()
		{
			HoroscopeDialog f = new HoroscopeDialog();

			Bundle args = new Bundle();
			f.setArguments(args);

			return f;
		}
	}
	
	public static HoroscopeDialog newInstance()
	{
        return new HoroscopeDialogFactory().create();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Without a dialog there is no window to size.
		if (getDialog() == null)
			return;
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
		getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_custom_horoscope, null);
		
		View installBtn = root.findViewById(R.id.btn_install);
        View closeBtn = root.findViewById(R.id.image_close);

        View img = root.findViewById(R.id.image);

        // The image works as a second install button and runs the same action.
        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openHoroscopeApp();
            }
        });

        installBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openHoroscopeApp();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any exception from dismiss is ignored so a close tap cannot crash.
                try{
                    dismiss();
                }catch (Exception e){}
            }
        });
		
		builder.setView(root);
		
		return builder.create();
	}

    // launches the app when it is installed, else opens its store page
    public void openAppOrStore(String packageName) {
        // The installed check comes first. An installed app with no launch intent still falls back
        // to the store page, the same as a missing app.
        if(ClipboardUtils2.isAppInstalled(packageName)){
            Intent launchIntent = TheApp.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                IntentFactory.openInStore(getActivity(), packageName);
            }
        }else{
            IntentFactory.openInStore(getActivity(), packageName);
        }
    }
}
