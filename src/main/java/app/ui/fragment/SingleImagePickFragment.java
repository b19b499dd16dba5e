package app.ui.fragment;

/**
 * Marks an AttachmentsFragment screen that takes one image at a time: its gallery pick uses the
 * single-image picker instead of the multiple one.
 */
public interface SingleImagePickFragment {
}
