package fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.ui.fragment.BaseFragment;

/** A list of the device's photos to pick one from: the picked photo's Uri is the picker screen's result. */
public class PickerFragment extends BaseFragment {

    protected void pick(Uri photo) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().setData(photo));
            activity.finish();
        }
    }
}
