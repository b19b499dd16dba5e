/*
 * Shows each of the account's privacy settings with the title of its current category, and saves a
 * new category when one is picked from a list dialog. The settings and the supported categories
 * arrive together in one load. A row tap records the setting's index in editing and opens the
 * dialog with request code 1. The confirmed index becomes the category's value, kept in sent and
 * sent with the setting's key. When the save answers, the new category is written into the local
 * settings and the rows are rebuilt, with no reload from the API.
 */
package fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import api.ApiRequests;
import app.dialog.StatesListDialogFragment;
import app.ui.fragment.BaseFragment;

/**
 * The account's privacy settings as the API keeps them: each setting with the category it has
 * now. A tap offers the supported categories, and the one picked is saved at once.
 */
public class EditPrivacyFragment extends BaseFragment {
    private LinearLayout list;
    /**
     * Empty until the load answers, so bindRows and categoryOf see no rows and no categories
     * before then.
     */
    private JSONArray settings = new JSONArray();
    private JSONArray categories = new JSONArray();
    private String loadTag;
    private String saveTag;
    /** The setting whose category is being picked or saved, and the category sent. */
    private int editing = -1;
    private String sent;

    public static EditPrivacyFragment newInstance() {
        EditPrivacyFragment fragment = new EditPrivacyFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_privacy, container, false);
        list = (LinearLayout) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLoading(true);
        loadTag = ApiRequests.getPrivacySettings(commandReceiver);
    }

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(tag, loadTag)) {
            JSONObject answer = (JSONObject) result;
            // Both arrays are replaced as a whole, and the rows are rebuilt from them below.
            settings = answer.optJSONArray("settings");
            categories = answer.optJSONArray("supported_categories");
        } else if (TextUtils.equals(tag, saveTag)) {
            try {
                // The saved category is written as {"category": sent} under the setting's "value",
                // the shape categoryOf reads, so the row shows the new title after bindRows.
                settings.getJSONObject(editing).put("value", new JSONObject().put("category", sent));
            } catch (JSONException e) {
                // the setting keeps the category it showed
            }
        } else {
            super.showResult(tag, result);
            return;
        }
        // Reached after either the load or a save; other tags have returned above.
        setLoading(false);
        bindRows();
    }

    /**
     * Returns the index of the category whose "value" equals the setting's value.category. For
     * example, with "all" at 0 and "friends" at 1, a setting holding "friends" gives 1. A setting
     * without a value object, or with a category that is not listed, gives -1, and its row shows
     * an empty category.
     */
    private int categoryOf(JSONObject setting) {
        String value = setting.optJSONObject("value") != null ? setting.optJSONObject("value").optString("category") : "";
        for (int i = 0; i < categories.length(); i++) {
            if (value.equals(categories.optJSONObject(i).optString("value"))) {
                return i;
            }
        }
        return -1;
    }

    private void bindRows() {
        // Rows are rebuilt from scratch each time, so a save never leaves a stale row behind.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < settings.length(); i++) {
            final int index = i;
            final JSONObject setting = settings.optJSONObject(i);
            View row = inflater.inflate(R.layout.profile_related_user_item, list, false);
            row.findViewById(R.id.user_avatar).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.user_name)).setText(setting.optString("title"));
            int category = categoryOf(setting);
            ((TextView) row.findViewById(R.id.user_role)).setText(category < 0 ? "" : categories.optJSONObject(category).optString("title"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editing = index;
                    ArrayList<String> titles = new ArrayList<>();
                    for (int c = 0; c < categories.length(); c++) {
                        titles.add(categories.optJSONObject(c).optString("title"));
                    }
                    // The dialog lists the category titles in array order, so the index it
                    // confirms is an index into categories; the setting's current category is
                    // preselected.
                    DialogFragment dialog = StatesListDialogFragment.newInstance(1, setting.optString("title"), null, titles, categoryOf(setting));
                    dialog.setCancelable(true);
                    showDialog(dialog, "tag_dialog_privacy");
                }
            });
            list.addView(row);
        }
    }

    @Override
    public void onConfirm(int requestCode, Object data) {
        // With no setting chosen or a negative confirmed index, the setting stays as it is and the
        // confirm is passed on.
        if (requestCode == 1 && editing >= 0 && (Integer) data >= 0) {
            sent = categories.optJSONObject((Integer) data).optString("value");
            setLoading(true);
            saveTag = ApiRequests.setPrivacy(settings.optJSONObject(editing).optString("key"), sent, commandReceiver);
        } else {
            super.onConfirm(requestCode, data);
        }
    }
}
