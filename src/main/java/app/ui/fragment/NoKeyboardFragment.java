package app.ui.fragment;

/**
 * Marks an AttachmentsFragment screen that gets no emoji keyboard (initKeyboard leaves it out).
 */
public interface NoKeyboardFragment {
}
