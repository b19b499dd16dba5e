/*
 * Loading and saving are two requests told apart by the tags they return. onActivityCreated reads
 * the community and asks for its settings, and showResult hands the loaded settings to
 * populateViews. The done button does nothing until those settings have arrived. After that it
 * stores the subclass's changes in a field, so the save result can pass the same map to
 * saveSettings. A failure of either request clears the loading state before the base class handles
 * it.
 */
package app.community;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiCommunitySettings;
import com.welvevik.reader.R;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;

import java.util.Map;

import api.ApiRequests;
import app.ui.fragment.BaseFragment;
import net.ApiRequest;

/**
 * A screen of a community's settings (the community under "ARG_COMMUNITY"): it loads them
 * (groups.getSettings) for the subclass to show, and its done button sends what the subclass
 * found changed (groups.edit), hands the saved values back to it and returns to the previous
 * screen. A picker dialog's choice, keyed by the picker's view id, comes back as setPickerValue.
 */
public abstract class EditCommunityFragment extends BaseFragment {

    /**
     * Comes from the arguments. Its id and type address both requests, and it is handed to
     * populateViews and saveSettings.
     */
    private VKApiCommunityFull community;
    /**
     * Stays null until the load result arrives, and the done button checks it to tell whether
     * loading has finished.
     */
    private VKApiCommunitySettings settings;
    /**
     * The map that was sent with the latest save. It is kept so saveSettings applies exactly what
     * the server accepted.
     */
    private Map<String, String> changes;
    /**
     * The instance state from onActivityCreated. It is passed on to populateViews once the
     * settings arrive, so the subclass can restore edits after a recreation.
     */
    private Bundle savedState;
    private View contentView;
    /**
     * These tags match each result in showResult and onRequestFailed to the request that produced
     * it.
     */
    private String loadTag;
    private String saveTag;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected abstract void populateViews(VKApiCommunityFull community, VKApiCommunitySettings settings, Bundle savedInstanceState);

    /** The settings that differ from the stored ones, as groups.edit takes them. */
    protected abstract Map<String, String> collectSettings(VKApiCommunitySettings settings);

    /** Writes the saved changes into the settings and the community. */
    protected abstract void saveSettings(Map<String, String> changes, VKApiCommunityFull community, VKApiCommunitySettings settings);

    static void putSetting(String key, int stored, int value, Map<String, String> changes) {
        // Widens both ints to long and uses the same comparison, so a 0 stored with a 1 chosen
        // puts "1".
        putLongIfChanged(key, stored, value, changes);
    }

    static void putLongIfChanged(String key, long stored, long value, Map<String, String> changes) {
        if (stored != value) {
            changes.put(key, String.valueOf(value));
        }
    }

    static void putTextIfChanged(String key, String stored, CharSequence value, Map<String, String> changes) {
        // A null stored text counts as empty. If nothing was stored and the field is empty, no
        // entry is added; a stored "a" edited to "b" puts "b".
        if (!TextUtils.equals(stored == null ? "" : stored, value)) {
            changes.put(key, value.toString());
        }
    }

    /**
     * The default ignores every value, so a subclass with pickers has to override this.
     */
    public void setPickerValue(int pickerId, Object value) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = createContentView(inflater, container);
        return contentView;
    }

    @Override
    protected View getFragmentView() {
        // Returns the view from createContentView, or null before onCreateView has run.
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold a parcelable under "ARG_COMMUNITY", because its id is read on
        // the next lines.
        community = getArguments().getParcelable("ARG_COMMUNITY");
        savedState = savedInstanceState;
        setHasOptionsMenu(true);
        // The spinner stays on until showResult or onRequestFailed clears it.
        setLoading(true);
        loadTag = ApiRequests.getCommunitySettings(community.id, community.type, commandReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.id_done) {
            // Returning false leaves every other menu item to the rest of the screen.
            return false;
        }
        // Before the load finishes, a tap is still consumed but nothing is sent.
        if (settings != null) {
            changes = collectSettings(settings);
            setLoading(true);
            saveTag = ApiRequests.editCommunity(community.id, changes, commandReceiver);
        }
        return true;
    }

    @Override
    public void onConfirm(int id, Object data) {
        // A dialog result counts as a picker's choice only when its id matches a view inside this
        // screen's content. Any other id goes on to the base class.
        View picker = contentView != null ? contentView.findViewById(id) : null;
        if (picker != null) {
            setPickerValue(id, data);
        } else {
            super.onConfirm(id, data);
        }
    }

    @Override
    public void showResult(String tag, Object result) {
        if (StringUtils.areEqual(tag, loadTag)) {
            setLoading(false);
            settings = (VKApiCommunitySettings) result;
            populateViews(community, settings, savedState);
        } else if (StringUtils.areEqual(tag, saveTag)) {
            setLoading(false);
            // Runs only after the server accepted the edit. It applies the map collected at the
            // tap, not whatever is on screen now.
            saveSettings(changes, community, settings);
            // The fragment may already be detached when the reply comes.
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else {
            super.showResult(tag, result);
        }
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        setLoading(false);
        super.onRequestFailed(tag, ex, request);
    }
}
