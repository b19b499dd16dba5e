/*
 * Gallery page for a drawable attachment that shows its image through BasePhotoFragment and adds a
 * play button. The attachment and an auto-start flag travel in the arguments. The flag decides
 * whether the original drawable or a preview URL is loaded. The play button stays hidden while an
 * image loads and appears once it has loaded. For a VKApiDocument, the button opens the document
 * through IntentFactory with its access key appended to the URL.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKAttachments;

import api.IntentFactory;
import util.Logger;
import util.UrlResolver;

public class PlayableGalleryFragment extends BasePhotoFragment {

  private View playButton;
  /**
   * True loads the original drawable at once, and false loads the preview first.
   */
  private boolean autoStart;

  public static PlayableGalleryFragment newInstance(VKAttachments.VKDrawableAttachment attachment, boolean autoStart) {
    PlayableGalleryFragment fragment = new PlayableGalleryFragment();

    Bundle args = new Bundle();
    Logger.debug("FrescoPlayableGalleryFragment newInstance()");
    args.putParcelable("arg.photo", attachment);
    args.putBoolean("arg.auto_start", autoStart);
    fragment.setArguments(args);

    return fragment;
  }

  private void onHidden() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.drawable_attachment, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_playable_photo_gallery;
  }

  @Override
  protected void readArguments(Bundle arguments) {
    super.readArguments(arguments);
    autoStart = arguments.getBoolean("arg.auto_start");
    // Removed after reading, so if the fragment is recreated from the same arguments, the flag
    // reads as false and it starts from the preview.
    arguments.remove("arg.auto_start");
  }

  @Override
  protected void loadImage(String imageUrl) {
    // Hidden while loading, and shown again only in onImageLoaded.
    playButton.setVisibility(View.GONE);
    super.loadImage(imageUrl);
  }

  @Override
  protected void onImageLoaded() {
    super.onImageLoaded();

    playButton.setVisibility(View.VISIBLE);
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Attachments that are not a VKApiDocument make the button do nothing.
        if (attachment instanceof VKApiDocument) {
          VKApiDocument doc = (VKApiDocument) attachment;
          // The URL gets "&access_key=" plus the document's key, and a null intent from the
          // factory means nothing is started.
          final Intent intent = IntentFactory.createDocumentIntent(getActivity(), doc.title, doc.url + "&access_key=" + doc.access_key, getStatusColor());
          if (intent != null) {
            startActivity(intent);
          }
        }
      }
    });
  }

  @Override
  protected String resolveImageUrl(VKAttachments.VKDrawableAttachment attachment) {
    // imageUrl always holds the original drawable, even when the preview URL is the one returned
    // for loading.
    imageUrl = attachment.getOriginalDrawable();
    return autoStart ? imageUrl : UrlResolver.getPreviewUrl(attachment);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (!isVisibleToUser) {
      onHidden();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Looked up here, so loadImage and onImageLoaded use playButton only after the view exists.
    playButton = view.findViewById(R.id.play_button);
  }

}
