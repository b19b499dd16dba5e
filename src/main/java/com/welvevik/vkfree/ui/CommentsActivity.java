/*
 * Base for comment screens built on the fab-and-refresh activity. It uses a comments layout,
 * disables swipe refresh, hides the fab and forwards list, item-update and most dialog callbacks
 * to the PostDetailsFragment held in pageHandler. When watchKeyboard is set, a global-layout
 * listener estimates whether the soft keyboard is open and collapses or restores the content
 * height. Dialog cancels do nothing here.
 */
package com.welvevik.vkfree.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.ItemChangeListener;
import app.ui.fragment.ListDialogFragment;
import app.ui.fragment.PostDetailsFragment;

abstract class CommentsActivity extends BaseFabRefreshActivity implements ItemChangeListener, ListDialogFragment.ItemSelectedListener {

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Set by subclasses; every forwarding method checks it for null first.
     */
    protected PostDetailsFragment pageHandler;
    private View contentView;

    /**
     * The layout listener in onCreate is installed only when this is true.
     */
    private boolean watchKeyboard = false;

    protected abstract void setPageTitle(String title);

    /**
     * Static accessors that let the layout listener reach the activity's private state.
     */
    static View getContentView(CommentsActivity activity) {
        return activity.contentView;
    }

    static void onKeyboardHidden(CommentsActivity activity) {
        activity.restoreContentHeight();
    }

    static void onKeyboardShown(CommentsActivity activity) {
        activity.collapseContentHeight();
    }

    /**
     * Restores WRAP_CONTENT when the keyboard hides and drops the height to 0 when it shows.
     */
    private void restoreContentHeight()
    {
        setContentHeightWrap(true);
    }

    private void collapseContentHeight()
    {
        setContentHeightWrap(false);
    }

    @Override
    public void onItemSelected(int dialog, int position, Parcelable tag)
    {
        if (pageHandler != null) {
            pageHandler.onItemSelected(dialog, position, tag);
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_toolbar_comments;
    }

    @Override
    protected boolean isSwipeRefreshEnabled()
    {
        return false;
    }

    public boolean isTransparent()
    {
        return false;
    }

    @Override
    public void onItemUpdate(int position) {
        if (pageHandler != null) {
            pageHandler.onItemUpdate(position);
        }
    }

    /**
     * Makes BaseActivity's onConfirm for dialog 1013 reach the page fragment.
     */
    @Override
    protected BaseFragment createContentHandler()
    {
        return pageHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so it is already false while the superclass sets up.
        showDefaultToolbar = false;
        super.onCreate(savedInstanceState);
        // The window background is the resource that the theme's themeBackground attribute
        // resolves to.
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        fab.setVisibility(View.GONE);

        contentView = findViewById(android.R.id.content);
        if (watchKeyboard) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes that happen while the activity is finishing are ignored.
                    if (isFinishing()) {
                        return;
                    }
                    Rect rect = new Rect();
                    CommentsActivity.getContentView(CommentsActivity.this).getWindowVisibleDisplayFrame(rect);
                    // Height hidden below the visible frame, which approximates the keyboard. For
                    // example, a root 2000 px tall with a visible frame 1100 px tall gives 900.
                    int mainTextHeight = getContentView(CommentsActivity.this).getRootView().getHeight() - (rect.bottom - rect.top);

                    Resources res = getResources();
                    // The threshold is 50 dp plus 48 dp, i.e. 98 dp, which is 294 px at density
                    // 3.0. At that density 900 counts as shown and collapses the content to 0
                    // height, while 294 or less restores WRAP_CONTENT.
                    int baseHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics())
                            + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics()));
                    if (mainTextHeight > baseHeight) {
                        onKeyboardShown(CommentsActivity.this);
                    } else {
                        onKeyboardHidden(CommentsActivity.this);
                    }
                }
            };
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onConfirm(int p_dialog_id, Object p_data)
    {
        // 1006 renames the page, with p_data as a String, and 1007 passes on copied text. 5632,
        // 1003, 1004, 1005 and 1101 go to the page fragment, and any other id falls back to
        // BaseActivity, which may finish the screen.
        if (p_dialog_id == 1006) {
            setPageTitle((String) p_data);
        } else if (p_dialog_id == 1007) {
            String text = (String) p_data;
            if (pageHandler != null) {
                pageHandler.onTextCopied(text);
            }
        } else if (p_dialog_id == 5632) {
            if (pageHandler != null) {
                pageHandler.onConfirm(p_dialog_id, p_data);
            }
        } else if (p_dialog_id == 1003 //
                || p_dialog_id == 1004 //
                || p_dialog_id == 1005 //
                || p_dialog_id == 1101) //
        {
            if (pageHandler != null) {
                pageHandler.onConfirm(p_dialog_id, p_data);
            }
        } else {
            super.onConfirm(p_dialog_id, p_data);
        }
    }

    /**
     * Left empty, so cancelling a dialog never finishes this screen, unlike in BaseActivity.
     */
    @Override
    public void onCancel2(int p_dialog_id, Object p_data) { }
}
