/*
 * Drives a composer screen with a text field, an optional emoji/sticker/GIF panel, a debounced
 * sticker-hint row and a strip of pending attachments. Attachments come in from photo pickers, the
 * camera, file and video pickers and result activities, which report back through request codes
 * 323 to 329. Each one ends in addAttachmentView, which adds a view to attachmentsLayout and a
 * matching DraftAttachment to the attachments list. Local images are first copied or decoded on
 * background tasks, and onPreviewReady brings their previews back to the UI thread. Text and
 * attachments are saved as a Draft in onSaveInstanceState and onStop, and restored in
 * onActivityCreated. Subclasses must set rootView and call initKeyboard before any view-dependent
 * method runs, and they supply sending through onSendRequested and onSubmitText.
 */
package app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;

import androidx.activity.result.PickVisualMediaRequest;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.crop.CropActivity;
import com.welvevik.vkfree.storage.manager.EmoticonCursorReader;
import com.welvevik.vkfree.ui.DocumentsActivity;
import com.welvevik.vkfree.ui.EditPollActivity;
import com.welvevik.vkfree.ui.MyPhotosSelectionActivity;
import com.welvevik.vkfree.ui.view.BaseImageView;
import com.welvevik.vkfree.ui.view.EmojiconEditTextView;
import com.welvevik.vkfree.utils.Draft;
import com.welvevik.vkfree.utils.DraftAttachment;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;
import com.kevalpatel2106.emoticongifkeyboard.gifs.Gif;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiNote;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiStory;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKApiWikiPage;
import com.vk.sdk.api.model.VKAttachments;

import util.IoUtils;
import app.newsfeed.StickerGridItems;
import pickers.PickerIntents;
import settings.AppSettings;

import util.ClipboardUtils2;
import util.DisplayUtils;
import util.IntentExtras;
import util.LoaderFactory;
import util.Logger;
import util.StoryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the popup-menu, list-dialog, item-change and loader callbacks itself, so `this` is
 * passed directly as the listener in showAttachMenu, initLoader2 and restartLoader2.
 */
public abstract class AttachmentsFragment extends RepostFragment
        implements ItemChangeListener, ListDialogFragment.ItemSelectedListener, PopupMenu.OnMenuItemClickListener
        , androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * String ids listed by showMoreAttachmentsDialog; the chosen id comes back to onItemSelected
     * as stringId and selects which picker to start.
     */
    protected static final int[] moreAttachmentItems = new int[]{
            R.string.more_attachments_file,
            R.string.more_attachments_document
    };
    /**
     * Built in the constructor and posted by the text watcher; because its pending post is removed
     * before each repost, only the lookup for the latest text runs.
     */
    private final Runnable searchTask;
    protected View rootView;
    protected LinearLayout attachmentsLayout;
    protected View attachmentsView;
    protected View buttonsView;
    protected View hsvView;
    protected LinearLayout radioGroup;
    /**
     * Looked up in initKeyboard and null before then, which is why onDestroy, onSaveInstanceState
     * and onStop test it before use.
     */
    protected EmojiconEditTextView textInput;
    /**
     * Stays null when the fragment is a NoKeyboardFragment, so the key, click and close paths
     * check it before calling isOpen.
     */
    protected com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment keyboard;
    /**
     * Mirrors the views in attachmentsLayout that addAttachmentView creates; each view is tagged
     * with its entry's path so removeAttachment can find it again. Views from addCustomAttachment
     * get no entry here.
     */
    protected ArrayList<DraftAttachment> attachments = new ArrayList<DraftAttachment>();
    /**
     * When true, the Back key is not consumed by the text field's key listener, even with the
     * emoji panel open.
     */
    protected boolean keyboardLocked;
    protected Handler handler = new Handler();
    protected int maxAttachments;
    private View.OnClickListener tagClickListener;
    /**
     * Points at the MediaStore row created just before the camera starts. It is kept in the draft
     * so result 323 can still read it if the fragment is recreated while the camera is open.
     */
    protected Uri cameraUri;
    /**
     * When true, images from the single picker and the camera go to CropActivity first, and only
     * the cropped result (request 325) is uploaded.
     */
    protected boolean cropOnPick;
    protected VKApiComment editingComment;
    /**
     * Reset to 0 by the text watcher whenever the text becomes empty and no comment is being
     * edited.
     */
    protected int replyMode;
    /**
     * Decides between initLoader2 and restartLoader2 for sticker-hint loader 0; it is cleared
     * after the first lookup.
     */
    protected boolean firstLoad = true;
    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed, as registerForActivityResult requires. The contract caps one pick at 5 items.
     */
    protected androidx.activity.result.ActivityResultLauncher<PickVisualMediaRequest> multiImagePicker = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia(5),
            this::onMultiImagesPicked);
    protected androidx.activity.result.ActivityResultLauncher<PickVisualMediaRequest> singleImagePicker = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(), this::onSingleImagePicked);
    /**
     * Called when the IME send action fires in textInput.
     */
    protected abstract void onSendRequested();
    /**
     * Receives text that is sent on its own: a sticker id in decimal form, or "gif:" followed by a
     * GIF URL.
     */
    protected abstract void onSubmitText(String text);
    public AttachmentsFragment() {

        // Looks up sticker suggestions for the typed text
        searchTask = new Runnable() {

            @Override
            public void run() {
                if (hsvView != null) {
                    hsvView.setVisibility(View.GONE);

                    // The text is lowercased before it becomes the loader's query argument.
                    final String text = textInput.getText().toString().toLowerCase();
                    // Empty text leaves the hint row hidden and starts no lookup.
                    if (text.length() != 0) {
                        Bundle args = new Bundle();
                        // The key "arg.text" must match the one onCreateLoader reads.
                        args.putString("arg.text", text);

                        // The first lookup creates loader 0. Later lookups restart it so the new
                        // text replaces the old arguments. Id 0 must match the cases in onCreateLoader and onLoadFinished.
                        if (firstLoad) {
                            firstLoad = false;
                            initLoader2(0, args, AttachmentsFragment.this);
                        } else {
                            restartLoader2(0, args, AttachmentsFragment.this);
                        }
                    }
                }
            }
        };

        tagClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sticker hint views carry their sticker id as an Integer tag; for example, tag 42
                // is submitted as the text "42". Views with any other tag are ignored.
                final Object tag = v.getTag();
                if (tag instanceof Integer) {
                    onSubmitText(String.valueOf(tag));
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // The one-argument hideKeyboard is inherited and receives the text field; the no-argument
        // hideKeyboard in this class only closes the emoji panel.
        if (textInput != null) {
            hideKeyboard(textInput);
        }
        super.onDestroy();
    }

    private void setAttachmentsEmpty(boolean isEmpty) {
    }

    /**
     * Requests a 512 by 512 crop of dataUri; the result arrives as request 325, and its data URI
     * is then uploaded.
     */
    private void launchCrop(Uri dataUri) {
        Intent intent = new Intent(TheApp.getAppContext(), CropActivity.class);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.setData(dataUri);
        startActivityForResult(intent, 325);
    }

    /**
     * Decodes a preview scaled to the new_post_image_preview dimension. Any Throwable, including
     * an out-of-memory error, is logged and turned into null, and callers then skip the
     * attachment. Runs on background tasks.
     */
    private Bitmap createPreviewBitmap(String path) {
        Bitmap bm = null;
        try {
            int w = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.new_post_image_preview);
            bm = ClipboardUtils2.decodeBitmap(path, w, true);
        } catch (Throwable e) {
            Logger.log(32, e);
        }

        return bm;
    }

    private void startVideoPick() {
        startActivityForResult(PickerIntents.createVideoIntent(),
                329);
    }

    /**
     * Chooses the album-group variant of the dialog when shouldUseSimpleChooser returns true. Any
     * exception from show is swallowed, so a failed show simply leaves no dialog open.
     */
    protected void showPhotoChooser() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        androidx.fragment.app.DialogFragment dialog;
        if (shouldUseSimpleChooser()) {
            dialog = PhotoSourceDialog.newWithAlbumGroupInstance();
        } else {
            dialog = PhotoSourceDialog.newInstance();
        }

        try {
            dialog.show(ft, "photo_chooser");
        } catch (Exception e) {
        }
    }

    protected void showSimplePhotoChooser() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        androidx.fragment.app.DialogFragment dialog = PhotoSourceDialog.newGalleryCameraInstance();
        try {
            dialog.show(ft, "photo_chooser");
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the two other chooser methods, this one does not catch exceptions from show, so they
     * reach the caller.
     */
    protected void showMyPhotosChooser() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        androidx.fragment.app.DialogFragment dialog = PhotoSourceDialog.newWithDeleteInstance();
        dialog.show(ft, "photo_chooser");
    }

    /**
     * Snapshots the camera URI, the current text and the attachments list; textInput must already
     * be set.
     */
    protected Draft buildDraft() {
        return new Draft(cameraUri,
                textInput.getText().toString(), attachments);
    }

    /**
     * Opening the emoji panel also hides the system soft keyboard, so the two are never shown
     * together by this toggle.
     */
    private void toggleKeyboard(View v) {
        if (keyboard.isOpen()) {
            keyboard.close();
        } else {
            keyboard.open();
            hideKeyboard(textInput);
        }
    }

    /**
     * The multi-pick contract returns an empty list when the user cancels, so nothing is uploaded
     * in that case.
     */
    private void onMultiImagesPicked(List<Uri> data) {
        if (!data.isEmpty()) {
            uploadUris(data);
        }
    }

    /**
     * A null URI means the pick was cancelled.
     */
    private void onSingleImagePicked(Uri data) {
        if (data != null) {
            if (cropOnPick) {
                launchCrop(data);
            } else {
                uploadUri(data);
            }
        }
    }

    /**
     * Uses the thread-pool executor so several previews can decode in parallel, rather than
     * queueing behind other tasks on the serial default executor.
     */
    private void loadPreviewAsync(String path) {
        if (path != null) {
            new LoadBitmapTask(path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebuilds the sticker-hint row from loader 0's cursor. Each row becomes a square image of
     * sticker_hint_size with 5 dp padding, a selectable background and the sticker id as its tag.
     * An empty or null cursor leaves the row hidden, as searchTask left it.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0: {
                if (cursor != null && cursor.moveToFirst()) {
                    hsvView.setVisibility(View.VISIBLE);

                    // Old hints are cleared so that only results for the latest text are shown.
                    radioGroup.removeAllViews();

                    final int p = DisplayUtils.dpToPx(5);
                    final int size = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.sticker_hint_size);
                    final TypedValue outValue = new TypedValue();
                    // Resolving with true follows attribute references, so outValue.resourceId is
                    // a drawable that setBackgroundResource can use.
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                    do {
                        final int stickerId = EmoticonCursorReader.getStickerId(cursor);
                        final String url = EmoticonCursorReader.getImageUrl(cursor);

                        BaseImageView iv = new BaseImageView(getContext());
                        iv.setBackgroundResource(outValue.resourceId);
                        iv.setTag(stickerId);
                        iv.setOnClickListener(tagClickListener);
                        iv.setPadding(p, p, p, p);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        radioGroup.addView(iv, params);
                        getImageLoader().displayImage(url, iv, 0);

                    } while (cursor.moveToNext());
                }

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        //nothing to do
    }

    /**
     * Closes the emoji panel after any configuration change, such as a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        hideKeyboard();
    }

    /**
     * Handles items from common_attach_menu. Unknown ids return false, so the click is reported as
     * not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_photo: {
                showPhotoChooser();
                return true;
            }

            case R.id.action_video: {
                startVideoPick();
                return true;
            }

            case R.id.action_document: {
                showMoreAttachmentsDialog();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onItemSelected(int dialogId, int stringId, Parcelable data) {
        // This runs only when checkStoragePermission asked for nothing. If it had to ask, the
        // selection is dropped and onRequestPermissionsResult continues after the grant.
        if (!checkStoragePermission()) {
            // Only the more-attachments dialog is handled. A file pick returns as request 327, and
            // the documents screen returns as 326 with an attachment extra.
            if (dialogId == R.id.dialog_more_attachments) {
                switch (stringId) {
                    case R.string.more_attachments_video:
                        startVideoPick();
                        break;

                    case R.string.more_attachments_file:
                        startActivityForResult(PickerIntents.createFileIntent(),
                                327);
                        break;

                    case R.string.more_attachments_document:
                        try {
                            // An explicit component with ACTION_PICK and no data URI opens
                            // DocumentsActivity directly.
                            Intent i = new Intent(Intent.ACTION_PICK, (Uri) null, getActivity(), DocumentsActivity.class);
                            startActivityForResult(i, 326);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (textInput != null) {
            // Saved under "extra.draft", the key onActivityCreated reads back.
            outState.putParcelable("extra.draft", buildDraft());
        }
    }

    /**
     * Returns the first attachment whose path starts with "poll", or null when there is none; the
     * argument plays no part in the match.
     */
    protected DraftAttachment findPollAttachment(String stub) {
        DraftAttachment pollAttach = null;
        for (DraftAttachment attach : attachments) {
            if (attach.path.startsWith("poll")) {
                pollAttach = attach;
                break;
            }
        }

        return pollAttach;
    }

    /**
     * Writes the draft on every stop, but only when getDraftKey returns a key; the base class
     * returns null, so nothing is stored unless a subclass overrides it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (textInput != null) {
            Draft draft = new Draft(cameraUri,
                    textInput.getText().toString(), attachments);
            String draftKey = getDraftKey();
            if (draftKey != null) {
                AppSettings.saveDraft(draft, draftKey, false);
            }
        }
    }

    /**
     * Restores cameraUri even when the views are missing; text and attachments are restored only
     * after initKeyboard has found the layout.
     */
    protected void restoreDraft(Draft draft) {
        cameraUri = draft.uri;
        if (attachmentsLayout != null) {
            // Clears first, so restoring into a populated strip does not duplicate entries.
            clearAttachments();
            if (draft.attachments != null) {
                for (DraftAttachment localAttach : draft.attachments) {
                    // Entries with a label or thumbnail URL are rebuilt straight away. Bare
                    // entries are local image paths whose previews are decoded again, so they
                    // appear later and in the order their decodes finish.
                    if (localAttach.dataString != null || localAttach.thumbUrl != null) {
                        addAttachmentView(localAttach.path, localAttach.dataString, localAttach.thumbUrl, null);
                    } else {
                        loadPreviewAsync(localAttach.path);
                    }
                }
            }
            textInput.setText(draft.text);
            // Places the cursor at the end of the restored text.
            textInput.setSelection(textInput.length());
        }
    }

    /**
     * Returns each entry's path in insertion order; views added by addCustomAttachment are not
     * included.
     */
    protected List<String> getAttachmentIds() {
        List<String> ids = new ArrayList<>(attachments.size());
        for (DraftAttachment attachment : attachments) {
            ids.add(attachment.path);
        }
        return ids;
    }

    /**
     * A null key turns off both saving in onStop and loading in onActivityCreated.
     */
    String getDraftKey() {
        return null;
    }

    /**
     * Passed as "extra.user_id" when option 3 opens the photo selection screen.
     */
    protected int getTargetUserId() {
        return 0;
    }

    /**
     * Returns 10 in the base class; subclasses can override it.
     */
    protected int getDefaultAttachmentLimit() {
        return 10;
    }

    public void hideKeyboard() {
        if (keyboard != null && keyboard.isOpen()) {
            keyboard.close();
        }
    }

    /**
     * Requires rootView to be set. It installs the emoji panel unless the fragment is a
     * NoKeyboardFragment, then looks up the shared views and wires the text watcher, the click,
     * key and editor-action listeners, and the smiles button. The emoji backspace callback does
     * nothing.
     */
    protected void initKeyboard() {
        if (!(AttachmentsFragment.this instanceof NoKeyboardFragment)) {
            final com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment.EmoticonConfig emoticonListener = new com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment.EmoticonConfig()
                    .setEmoticonSelectListener(
                            new com.kevalpatel2106.emoticongifkeyboard.emoticons.EmoticonSelectListener() {
                                @Override
                                public void emoticonSelected(Emoticon emoji) {
                                    insertEmoticon(emoji.getUnicode());
                                }

                                @Override
                                public void onBackSpace() {

                                }
                            },
                            new com.kevalpatel2106.emoticongifkeyboard.stickers.StickerSelectListener() {
                                @Override
                                public void stickerSelected(StickerGridItems.StickerItem sticker) {
                                    onStickerSelected(String.valueOf(sticker.id));
                                }
                            }
                    );

            // Picked GIFs are submitted as "gif:" followed by gif.getGifUrl().
            final com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment.GIFConfig gifKeyboardListener = new com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment.GIFConfig(com.kevalpatel2106.gifpack.giphy.GiphyGifProvider.create(getActivity(),
                    "YOUR_GIPHY_API_KEY")
            ).setGifSelectListener(new com.kevalpatel2106.emoticongifkeyboard.gifs.GifSelectListener() {
                @Override
                public void onGifSelected(Gif gif) {
                    onSubmitText("gif:" + gif.getGifUrl());
                }
            });

            // The panel is given its container view and then placed in that same container by the
            // transaction below, which runs asynchronously after commit.
            keyboard = com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment.getNewInstance(
                    rootView.findViewById(R.id.keyboard_container),
                    emoticonListener, gifKeyboardListener);
            getChildFragmentManager().beginTransaction().replace(R.id.keyboard_container, keyboard).commit();
        }

        attachmentsView = rootView.findViewById(R.id.attachments);
        attachmentsLayout = rootView.findViewById(R.id.attachments_layout);

        buttonsView = rootView.findViewById(R.id.buttons);
        hsvView = rootView.findViewById(R.id.hsv);
        radioGroup = rootView.findViewById(R.id.radio_group);

        textInput = rootView.findViewById(R.id.text);
        // Every edit also calls onAttachmentsChanged, so the subclass hook runs on text changes as
        // well as on attachment changes.
        textInput.addTextChangedListener(new TextWatcher() {

            /* (non-Javadoc)
             * @see android.text.TextWatcher#afterTextChanged(android.text.Editable) */
            @Override
            public void afterTextChanged(Editable s) {
                // if text is empty, reset reply mode to 0
                if (s.length() == 0 && editingComment == null) {
                    replyMode = 0;
                }

                onAttachmentsChanged();

                // Debounces the sticker lookup: typing "h", "e", "l" in quick succession cancels
                // the earlier posts, so one lookup runs for "hel" about 1000 ms after the last
                // key.
                handler.removeCallbacks(searchTask);
                handler.postDelayed(searchTask, 1000);
            }

            /* (non-Javadoc)
             * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int) */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            /* (non-Javadoc)
             * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int) */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Tapping the text field closes the emoji panel so the system keyboard can be used
        // instead.
        textInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (keyboard != null && keyboard.isOpen()) {
                    keyboard.close();
                }
            }
        });

        textInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While isOpen() is true, Back is consumed on both key down and key up but acts only on
                // key up, so the press does not also reach the activity. If keyboardLocked is set,
                // Back passes through.
                if (keyboard != null && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!keyboardLocked) {
                        if (keyboard.isOpen()) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                keyboard.close();
                            }
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Sets the IME action button to Send with the label_send text; onEditorAction routes that
        // action to onSendRequested.
        textInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        textInput.setImeActionLabel(TheApp.getAppContext().getString(R.string.label_send), EditorInfo.IME_ACTION_SEND);
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            /* (non-Javadoc)
             * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int,
             * android.view.KeyEvent) */
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSendRequested();
                    return true;
                }

                return false;
            }
        });

        final View smiles = rootView.findViewById(R.id.btn_smiles);
        // The smiles button is optional in the layout.
        if (smiles != null) {
            smiles.setOnClickListener(v -> toggleKeyboard(v));
        }
    }

    /**
     * Subclasses return true to get the album-group photo chooser.
     */
    protected boolean shouldUseSimpleChooser() {
        return false;
    }

    private boolean checkStoragePermission() {
        // Returns true only when a request was just started (API 28 and lower, with
        // READ_EXTERNAL_STORAGE not granted). Callers must then stop and wait for onRequestPermissionsResult with code 4.
        // From API 29 this always returns false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                return true;
            }
        }

        return false;
    }

    /**
     * Handles a photo-source choice by index: 0 opens the gallery picker, 1 the camera, 2 the
     * user's own photos and 3 the photos of getTargetUserId. Both photo-selection screens return
     * as request 326.
     */
    @Override
    public void onItemUpdate(int index) {
        switch (index) {
            case 0:

                // Multi-select is used only when no crop is wanted and the fragment is not a
                // SingleImagePickFragment, since a crop handles a single URI.
                if (!cropOnPick && !(this instanceof SingleImagePickFragment)) {
                    multiImagePicker.launch(new PickVisualMediaRequest
                            .Builder()
                            .setMediaType(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                } else {
                    singleImagePicker.launch(new PickVisualMediaRequest
                            .Builder()
                            .setMediaType(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                }

                break;
            case 1:
                // If CAMERA is missing it is requested with code 1, and onRequestPermissionsResult calls this case again
                // after the grant.
                ArrayList<String> permissions = new ArrayList<String>();

                // Only CAMERA is checked, and any missing permission is requested with code 1.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }

                if (permissions.size() > 0) {
                    String[] permArray = new String[permissions
                            .size()];
                    requestPermissions(permissions
                            .toArray(permArray), 1);
                } else {
                    try {
                        // Inserts an empty MediaStore image row to obtain a content URI for the
                        // camera to write into via EXTRA_OUTPUT. Result 323 therefore reads
                        // cameraUri instead of the returned intent.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "tmp");
                        values.put(MediaStore.Images.Media.DESCRIPTION,
                                "Image capture by camera");
                        cameraUri = TheApp.getAppContext().getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(intent, 323);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                try {
                    Intent intent = new Intent(getActivity(), MyPhotosSelectionActivity.class);
                    startActivityForResult(intent, 326);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Intent intent = new Intent(getActivity(), MyPhotosSelectionActivity.class);
                    intent.putExtra("extra.user_id", getTargetUserId());
                    startActivityForResult(intent, 326);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Returns true only when it actually closed the panel, so a caller can treat a Back press as
     * handled.
     */
    public boolean closeKeyboardIfOpen() {
        if (keyboard != null && keyboard.isOpen()) {
            keyboard.close();
            return true;
        }
        return false;
    }

    /**
     * Appends at the end of the text rather than at the cursor. setText fires the text watcher,
     * and the cursor is then moved to the end.
     */
    public void insertEmoticon(String icon) {
        SpannableStringBuilder emojiSsb = new SpannableStringBuilder(textInput.getText());
        emojiSsb.append(icon);
        textInput.setText(emojiSsb);
        textInput.setSelection(textInput.getText().length());
    }

    /**
     * Can be called from a background thread, as ImageCopyTask does, so the view work is posted to
     * the UI thread. The preview is dropped if the fragment is no longer attached.
     */
    public void onPreviewReady(final String path, final Bitmap bm) {
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    attachWithPreview(path, bm);
                }
            });
        }
    }

    /**
     * Turns an API attachment into an attachment view, using its attachment string as the path and
     * a type-specific label or thumbnail. Returns true when a view was added or when the
     * attachment string is null, and false for types not listed.
     */
    protected boolean addVkAttachment(VKAttachments.VKApiAttachment attachment) {
        boolean result = false;
        CharSequence openAttachment = attachment.toAttachmentString();
        if (openAttachment != null) {
            switch (attachment.getType()) {
                case "audio": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_audio_format),
                            ((VKApiAudio) attachment).title), null, null);
                    result = true;
                    break;
                }
                case "audio_message": {
                    addAttachmentView(openAttachment.toString(), TheApp.getAppContext().getString(R.string.label_audio_msg_format), null, null);
                    result = true;
                    break;
                }
                case "doc": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_doc_format),
                            ((VKApiDocument) attachment).title), null, null);
                    result = true;
                    break;
                }
                case "photo": {
                    // Photos get no label, only a thumbnail URL from src of size 'q' or smaller.
                    addAttachmentView(openAttachment.toString(), null, ((VKApiPhoto) attachment).src.getImageUrlByTypeEqualOrLowerThan('q'), null);
                    result = true;
                    break;
                }
                case "link": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_link_format),
                            openAttachment.toString()), null, null);
                    result = true;
                    break;
                }
                case "video": {
                    addAttachmentView(openAttachment.toString(), null, ((VKApiVideo) attachment).photo_320, null);
                    result = true;
                    break;
                }
                case "page": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_wiki_format),
                            ((VKApiWikiPage) attachment).title), null, null);
                    result = true;
                    break;
                }
                case "wall": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_post_format),
                            ((VKApiPost) attachment).text), null, null);
                    result = true;
                    break;
                }
                case "note": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_note_format),
                            ((VKApiNote) attachment).title), null, null);
                    result = true;
                    break;
                }
                case "poll": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_poll_format),
                            ((VKApiPoll) attachment).question), null, null);
                    result = true;
                    break;
                }
                case "market": {
                    addAttachmentView(openAttachment.toString(), String.format(TheApp.getAppContext().getString(R.string.label_market_format),
                            ((VKApiMarket) attachment).title), ((VKApiMarket) attachment).thumb_photo, null);
                    result = true;
                    break;
                }
                case "story": {
                    // Stories are labelled with an empty format argument and previewed at 90 dp.
                    addAttachmentView(openAttachment.toString(),
                            String.format(TheApp.getAppContext().getString(R.string.label_story_format), ""),
                            StoryUtils.getPreviewUrl(((VKApiStory) attachment),
                                    DisplayUtils.dpToPx(90)), null);
                    result = true;
                    break;
                }
            }
        } else {
            // With no attachment string nothing is added, but the result is still true.
            result = true;
        }
        return result;
    }

    protected void attachWithPreview(String attachId, Bitmap preview) {
        addAttachmentView(attachId, null, null, preview);
    }

    /**
     * Does nothing until initKeyboard has found attachmentsView. A preview bitmap takes precedence
     * over imgUrl for the image, and the label is shown only when it is non-null.
     */
    protected void addAttachmentView(final String attachId, final String label, String imgUrl, final Bitmap preview) {
        if (attachmentsView == null) {
            return;
        }

        final View text_attach_layout = LayoutInflater.from(attachmentsView.getContext())
                .inflate(R.layout.item_new_attach, attachmentsLayout, false);
        ImageView imageUrlView = (ImageView) text_attach_layout.findViewById(R.id.image);
        if (preview != null) {
            imageUrlView.setImageBitmap(preview);
        } else if (imgUrl != null) {
            getImageLoader().displayImage(imgUrl, imageUrlView, R.drawable.bg_default_image);
        }

        if (label != null) {
            TextView text = (TextView) text_attach_layout.findViewById(R.id.text);
            text.setVisibility(View.VISIBLE);
            text.setText(label);
        }

        // The bitmap is not stored in the entry. After a restore, an entry with no label or URL
        // has its preview decoded again from its path.
        final DraftAttachment attachment = new DraftAttachment(attachId, label, imgUrl);

        text_attach_layout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes both the entry and its view; onAttachmentsChanged then runs only if the
                // strip became empty.
                attachments.remove(attachment);
                removeAttachmentView(text_attach_layout);
            }
        });

        // Poll ids have the form "poll" + owner + "_" + id. For "poll-12_345", substring(4) gives
        // "-12_345", which splits into owner -12 and poll 345. Only a two-part id replaces an
        // existing poll and becomes editable.
        if (attachId.startsWith("poll")) {
            String[] parts = attachId.substring(4).split("_");
            if (parts.length == 2) {
                DraftAttachment pollAttach = findPollAttachment("poll");
                if (pollAttach != null) {
                    // Any existing poll-prefixed attachment is removed first. An edited poll that
                    // comes back through request 328 therefore replaces the old one instead of
                    // being added beside it.
                    removeAttachment(pollAttach);
                }

                text_attach_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), EditPollActivity.class);
                        intent.putExtra("EXTRA_POLL_ID", Integer.parseInt(parts[1]));
                        intent.putExtra("EXTRA_OWNER_ID", Integer.parseInt(parts[0]));
                        // The edited poll returns as request 328 and goes through addVkAttachment
                        // again.
                        startActivityForResult(intent, 328);
                    }
                });
            }
        }

        attachmentsView.setVisibility(View.VISIBLE);
        attachments.add(attachment);
        // The path tag is what removeAttachment uses with findViewWithTag to find this view.
        text_attach_layout.setTag(attachment.path);
        attachmentsLayout.addView(text_attach_layout);

        setAttachmentsEmpty(false);

        onAttachmentsChanged();
    }

    private void removeAttachment(DraftAttachment attachment) {
        // The view is looked up by the entry's path tag; if no view has that tag, only the list
        // entry is removed.
        attachments.remove(attachment);

        View view = attachmentsLayout.findViewWithTag(attachment.path);
        if (view != null) {
            removeAttachmentView(view);
        }
    }

    /**
     * The container is hidden and the hook notified only when the last child is removed.
     */
    private void removeAttachmentView(View view) {
        attachmentsLayout.removeView(view);
        if (attachmentsLayout.getChildCount() == 0) {
            attachmentsView.setVisibility(View.GONE);
            setAttachmentsEmpty(true);

            onAttachmentsChanged();
        }
    }

    /**
     * The link itself becomes the attachment path, and it is shown through the label_link_format
     * label.
     */
    protected void attachLink(String link) {
        addAttachmentView(link,
                String.format(TheApp.getAppContext().getString(R.string.label_link_format), link), null, null);
    }

    protected void attachDocument(Uri uri) {
        String uriPath = IoUtils.getPath(TheApp.getAppContext(), uri);
        if (uriPath == null && uri != null) {
            String schema = uri.toString();
            if (schema.startsWith("content")) {
                uriPath = schema;
            }
        }
        if (PickerIntents.isValidPath(uriPath)) {
            String name = null;
            if (uriPath.startsWith("content")) {
                name = IoUtils.getFileName(TheApp.getAppContext(), uri, null, null);
            }
            if (TextUtils.isEmpty(name)) {
                name = uriPath.substring(uriPath.lastIndexOf("/") + 1);
            }

            addAttachmentView("@upload_doc#" + uriPath, String.format(TheApp.getAppContext().getString(R.string.label_doc_format),
                    name), null, null);
        } else {
            // Paths rejected by isValidPath show an external-app error instead of adding anything.
            Toast.makeText(getActivity(), R.string.label_external_app_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a view only, with no entry in attachments, placed first in the strip. Without a
     * preview, the id itself is shown as text. onDeleteListener must be non-null, and it runs
     * before the view is removed.
     */
    protected void addCustomAttachment(final String attach_id, final Bitmap preview, final View.OnClickListener onDeleteListener) {
        attachmentsView.setVisibility(View.VISIBLE);

        final View text_attach_layout = LayoutInflater.from(attachmentsView.getContext())
                .inflate(R.layout.item_new_attach, attachmentsLayout, false);
        if (preview != null) {
            ImageView imageUrlView = (ImageView) text_attach_layout.findViewById(R.id.image);
            imageUrlView.setImageBitmap(preview);
        } else {
            TextView text = (TextView) text_attach_layout.findViewById(R.id.text);
            text.setVisibility(View.VISIBLE);
            text.setText(attach_id);
        }

        text_attach_layout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDeleteListener.onClick(v);

                attachmentsLayout.removeView(text_attach_layout);
                // This delete path hides the container on the last removal but does not call
                // onAttachmentsChanged.
                if (attachmentsLayout.getChildCount() == 0) {
                    attachmentsView.setVisibility(View.GONE);
                    setAttachmentsEmpty(true);
                }
            }
        });
        attachmentsLayout.addView(text_attach_layout, 0);
        setAttachmentsEmpty(false);

        onAttachmentsChanged();
    }

    /**
     * Requires the views found by initKeyboard. It also removes views that were added by
     * addCustomAttachment.
     */
    protected void clearAttachments() {
        attachments.clear();
        attachmentsLayout.removeAllViews();
        attachmentsView.setVisibility(View.GONE);

        onAttachmentsChanged();
    }

    /**
     * Stickers chosen from the panel are submitted as their decimal id, the same way as a tapped
     * hint.
     */
    public void onStickerSelected(String stickerId) {
        onSubmitText(stickerId);
    }

    /**
     * A URI with a plain filesystem path is previewed in place. A content URI, or one with no
     * path, is first copied to a temp file by ImageCopyTask. In both cases the local file path
     * becomes the attachment id.
     */
    protected void uploadUri(Uri data) {
        if (data != null) {
            final String path = IoUtils.getPath(TheApp.getAppContext(), data);
            if (path == null || path.startsWith("content")) {
                new ImageCopyTask().execute(data);
                return;
            }

            loadPreviewAsync(path);
        }
    }

    /**
     * Local paths are decoded in parallel, and all other URIs are copied by a single
     * ImageCopyTask, which shows the progress dialog once for the whole batch.
     */
    protected void uploadUris(List<Uri> uris) {
        if (uris != null) {
            List<Uri> notLocalUris = new ArrayList<Uri>();
            for (Uri uri : uris) {
                String path = IoUtils.getPath(TheApp.getAppContext(), uri);
                if (path == null || path.startsWith("content")) {
                    notLocalUris.add(uri);
                } else {
                    loadPreviewAsync(path);
                }
            }
            if (notLocalUris.size() > 0) {
                new ImageCopyTask()
                        .execute(notLocalUris.toArray(new Uri[notLocalUris.size()]));
            }
        }
    }

    /**
     * Hook run after attachment or text changes; it does nothing in the base class.
     */
    protected void onAttachmentsChanged() {
    }

    /**
     * A saved instance state wins over the stored draft, and the stored draft is read only on a
     * fresh creation that has a draft key.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Draft draft = null;
        if (savedInstanceState != null) {
            draft = savedInstanceState.getParcelable("extra.draft");
        } else {
            String draftKey = getDraftKey();
            if (draftKey != null) {
                draft = AppSettings.loadDraft(draftKey);
            }
        }

        if (draft != null) {
            restoreDraft(draft);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results and unknown request codes are passed to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 326:
                    VKAttachments.VKApiAttachment attachment = data.getParcelableExtra(IntentExtras.ATTACHMENT);
                    if (attachment != null) {
                        addVkAttachment(attachment);
                    }
                    break;
                case 323:
                    // The camera wrote to cameraUri, so that URI is cropped or uploaded.
                    if (cropOnPick) {
                        launchCrop(cameraUri);
                    } else {
                        uploadUri(cameraUri);
                    }
                    break;
                case 325:
                    // The crop result's data URI is the cropped image.
                    uploadUri(data.getData());
                    break;
                case 327:
                    attachDocument(data.getData());
                    break;
                case 328:
                    if (data.hasExtra("EXTRA_RESULT_POLL")) {
                        VKApiPoll poll = data.getParcelableExtra("EXTRA_RESULT_POLL");
                        addVkAttachment(poll);
                    }
                    break;
                case 329:
                    Uri uri = data.getData();
                    final String filePath = IoUtils.getPath(TheApp.getAppContext(), uri);
                    // Checks for null before validating. For example, "/movies/clip.mp4" is added
                    // as "@upload_video#/movies/clip.mp4" with the name "clip.mp4".
                    if (filePath != null && PickerIntents.isValidPath(filePath)) {
                        String name = filePath.substring(filePath.lastIndexOf("/") + 1);
                        addAttachmentView("@upload_video#" + filePath, String.format(TheApp.getAppContext().getString(R.string.label_video_format),
                                name), null, null);
                    } else {
                        Toast.makeText(getActivity(), R.string.label_external_app_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Continues each action after a permission request: 1 reopens the camera, 2 the gallery
     * picker, 3 the more-attachments dialog, 4 the file picker (request 327) and 5 the file picker
     * under request 329. A denial shows error_permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                   int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = true;
                // With an empty result array, granted stays true, and onItemUpdate(1) then checks
                // CAMERA again before it uses the camera.
                for (int permRes : grantResults) {
                    if (permRes != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    onItemUpdate(1);
                } else {
                    Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onItemUpdate(0);
                } else {
                    Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(PickerIntents.createFileIntent(),
                            327);
                } else {
                    Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMoreAttachmentsDialog();
                } else {
                    Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 5: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(PickerIntents.createFileIntent(),
                            329);
                } else {
                    Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Stores the value in maxAttachments.
     */
    public void setMaxAttachments(int max) {
        maxAttachments = max;
    }

    /**
     * Finds the anchor in the activity's hierarchy rather than in rootView; it does nothing when
     * the fragment is detached.
     */
    protected void showAttachMenuById(int viewId) {
        Activity activity = getActivity();
        if (activity != null) {
            showAttachMenu(activity.findViewById(viewId));
        }
    }

    /**
     * Clicks on the popup's items are handled by onMenuItemClick.
     */
    protected void showAttachMenu(View viewId) {
        final PopupMenu popup = new PopupMenu(viewId.getContext(), viewId);
        final MenuInflater inflater = popup.getMenuInflater();

        popup.setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.common_attach_menu, popup.getMenu());
        popup.show();
    }

    /**
     * Only loader 0 exists: a cursor over the sticker query for "arg.text". If building the query
     * throws ExceptionWithErrorCode, null is returned, and so it is for any other id.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0: {
                try {
                    return LoaderFactory.createCursorLoader(
                            TheApp.getAppContext(),
                            EmoticonCursorReader.createQuery(args.getString("arg.text"))
                    );
                } catch (ExceptionWithErrorCode ignored) {}

                break;
            }
        }
        return null;
    }

    /**
     * The dialog id dialog_more_attachments is what onItemSelected checks to recognise the result.
     */
    protected void showMoreAttachmentsDialog() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ListDialogFragment dialog = ListDialogFragment.newInstance(R.id.dialog_more_attachments, R.string.label_select,
                moreAttachmentItems);
        dialog.show(ft, "more_chooser");
    }

    protected void onPostUpload(String url) {
        // No action
    }

    /**
     * Takes its path from the constructor rather than from the execute arguments. A null bitmap is
     * dropped silently.
     */
    private class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

        private String path;

        public LoadBitmapTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... uri) {
            return createPreviewBitmap(path);
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            if (bm != null) {
                onPreviewReady(path, bm);
            }
        }
    }

    /**
     * Copies each URI to a new temp file and previews it, with the progress dialog shown for the
     * whole run. If no temp path can be made, the loop stops for all remaining URIs; a failed copy
     * skips only that URI. Previews are posted through onPreviewReady.
     */
    private class ImageCopyTask extends AsyncTask<Uri, Bitmap, Void> {

        private String path;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Uri... uri) {
            for (Uri uriEach : uri) {
                path = ClipboardUtils2.createTempFilePath(TheApp.getAppContext());
                if (path == null) {
                    break;
                }

                if (ClipboardUtils2.copyUriToFile(uriEach, new File(path))) {
                    Bitmap bm = createPreviewBitmap(path);
                    if (bm != null) {
                        onPreviewReady(path, bm);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bm) {
            if (bm != null) {
                onPreviewReady(path, bm[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgressDialog();
        }
    }

    protected class FileUploadTask extends AsyncTask<Uri, Void, Boolean> {

        private String key;
        private String fileUrl;

        public FileUploadTask(String key) {
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected Boolean doInBackground(Uri... uri) {
            String path = ClipboardUtils2.createTempFilePath(TheApp.getAppContext());
            if (path == null) {
                return Boolean.FALSE;
            }

            File file = new File(path);
            if (ClipboardUtils2.copyUriToFile(uri[0], file)) {
                file = ClipboardUtils2.processFile(file, true, key);
                fileUrl = file.getPath();
                fileUrl = "file://" + fileUrl;

                if (TextUtils.isEmpty(key)) {
                    AppSettings.saveDefaultFileUrl(fileUrl, true);
                } else {
                    AppSettings.saveFileUrl(key, fileUrl, true);
                }

                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result.booleanValue()) {
                androidx.fragment.app.FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity != null) {
                    Toast.makeText(fragmentActivity, R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
                }
            } else {
                onPostUpload(fileUrl);
            }

            // Runs after both success and failure.
            setLoading(false);
        }
    }

}
