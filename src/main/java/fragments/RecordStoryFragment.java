package fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.welvevik.reader.R;

/**
 * The story recorder's first step. Without a camera, the story's photo is picked from the
 * gallery and handed to the host (a RecordStoryListener).
 */
public class RecordStoryFragment extends Fragment {

    /** The host, told of the picked photo or video. */
    public interface RecordStoryListener {
        void onPhotoSelected(Uri uri);

        void onVideoSelected(Uri uri);
    }

    private final ActivityResultLauncher<PickVisualMediaRequest> photoPicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onPhotoPicked);

    public static RecordStoryFragment newInstance() {
        return new RecordStoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_story, container, false);
        view.findViewById(R.id.btn_gallery).setOnClickListener(v -> photoPicker.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));
        return view;
    }

    private void onPhotoPicked(Uri uri) {
        if (getActivity() instanceof RecordStoryListener) {
            ((RecordStoryListener) getActivity()).onPhotoSelected(uri);
        }
    }
}
