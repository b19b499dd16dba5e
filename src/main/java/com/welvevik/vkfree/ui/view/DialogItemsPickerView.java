/*
 * Holds a list of string choices and a selected index, and shows the selected choice next to the
 * title. Items come from an XML entries attribute, from either setItems overload, or from both.
 * The selected index survives state restore through SavedState. Restore can happen before any
 * items exist, so in that case the restored index is parked in pendingIndex and applied by the
 * next setItems call.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import app.dialog.StatesListDialogFragment;
import resources.StyleableAttrs;

/**
 * Row with a title and the current value. Tapping it opens a StatesListDialogFragment that is keyed by
 * this view's id.
 */
public class DialogItemsPickerView extends FrameLayout {

    /**
     * -1 means no restored index is waiting. Any other value is applied once by the next setItems.
     */
    private int pendingIndex = -1;
    private int selectedIndex;
    private ArrayList<String> items;
    private TextView titleView;
    private TextView valueView;

    public DialogItemsPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public DialogItemsPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.dialog_items_picker, this);

        titleView = (TextView) findViewById(R.id.text);
        valueView = (TextView) findViewById(R.id.value);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, StyleableAttrs.DialogItemsPickerView, defStyle, 0);

            // Attribute index 1 holds the title, and index 0 holds the entry array.
            String title = a.getString(1);
            if (title != null) {
                titleView.setText(title);
            }

            CharSequence[] entries = a.getTextArray(0);
            if (entries != null) {
                items = new ArrayList<>(entries.length);
                for (CharSequence entry : entries) {
                    items.add(entry.toString());
                }
                // selectedIndex is still 0 during construction, so the first entry is shown.
                valueView.setText(items.get(selectedIndex));
            }

            a.recycle();
        }

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog receives this view's id, the title as currently shown, the item list
                // and the current index.
                DialogFragment dialog = StatesListDialogFragment.newInstance(getId(), titleView.getText().toString(), null, items, selectedIndex);
                dialog.setCancelable(true);
                try {
                    // The view id is also used as the fragment tag. Any exception from show is
                    // swallowed, so the tap then has no effect.
                    dialog.show(getFragmentManager(), String.valueOf(getId()));
                } catch (Exception ignored) { }
            }
        });
    }

    FragmentManager getFragmentManager() {
        // This assumes the view's context is an AppCompatActivity, and the cast fails otherwise.
        return ((AppCompatActivity) getContext()).getSupportFragmentManager();
    }

    public int getSelectedItemPosition() {
        return selectedIndex;
    }

    public void setSelectedItemPosition(int pos) {
        // Out-of-range positions fall back to 0; for example, pos 5 with three items selects item
        // 0. items must already be non-null here.
        if (pos < 0 || pos >= items.size()) {
            pos = 0;
        }
        selectedIndex = pos;
        // An empty list shows blank text instead of indexing into it.
        valueView.setText(items.isEmpty() ? "" : items.get(selectedIndex));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // If items already exist, the index is applied now. Otherwise it waits in pendingIndex for
        // setItems.
        if (items != null) {
            setSelectedItemPosition(ss.selectedIndex);
        } else {
            pendingIndex = ss.selectedIndex;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the index is saved, not the items, so the items must be supplied again after
        // recreation.
        ss.selectedIndex = selectedIndex;
        return ss;
    }

    public void setItems(Collection<String> objects) {
        items = new ArrayList<>(objects);
        // A pending restored index takes priority over the current one. It is then cleared so that
        // it applies only once.
        setSelectedItemPosition(pendingIndex == -1 ? selectedIndex : pendingIndex);
        pendingIndex = -1;
    }

    public void setItems(int entriesRes) {
        // Works like the collection overload, but loads the strings from an array resource.
        items = new ArrayList<>(Arrays.asList(getResources().getStringArray(entriesRes)));
        setSelectedItemPosition(pendingIndex == -1 ? selectedIndex : pendingIndex);
        pendingIndex = -1;
    }

    /**
     * Writes the selected index after the superclass state. The parcel constructor reads it back
     * in that same order.
     */
    static class SavedState extends BaseSavedState {

        int selectedIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
        }

        /**
         * The Parcelable contract requires CREATOR so that SavedState can be rebuilt from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
