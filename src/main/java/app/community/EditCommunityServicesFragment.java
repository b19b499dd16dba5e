/*
 * Lets the user choose a value for each community service (wall, photos, video, audio, documents,
 * topics, wiki, and for pages also links, events, places and contacts) through one dialog picker
 * per service. createContentView binds the eleven pickers. populateViews then loads each picker's
 * choice list and, on first creation, its current position from the settings. collectSettings
 * turns the picker positions into a keyed map for the save request. saveSettings writes such a map
 * back into the settings object and passes the community to the host activity.
 */
package app.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.EditCommunityActivity;
import com.welvevik.vkfree.ui.view.DialogItemsPickerView;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiCommunitySettings;
import com.vk.sdk.api.model.VKApiPageSettings;

import util.Logger;

import java.util.HashMap;
import java.util.Map;

public class EditCommunityServicesFragment extends EditCommunityFragment {

    /**
     * One picker per service; the links, events, places and contacts pickers are shown and read
     * only when the settings are page settings.
     */
    private DialogItemsPickerView wallPicker;
    private DialogItemsPickerView photosPicker;
    private DialogItemsPickerView videoPicker;
    private DialogItemsPickerView audioPicker;
    private DialogItemsPickerView documentsPicker;
    private DialogItemsPickerView topicsPicker;
    private DialogItemsPickerView wikiPicker;
    private DialogItemsPickerView linksPicker;
    private DialogItemsPickerView eventsPicker;
    private DialogItemsPickerView placesPicker;
    private DialogItemsPickerView contactsPicker;

    /**
     * Stores the community in the fragment arguments under "ARG_COMMUNITY", which Android keeps
     * when it re-creates the fragment.
     */
    public static EditCommunityServicesFragment newInstance(VKApiCommunityFull community) {
        EditCommunityServicesFragment fragment = new EditCommunityServicesFragment();
        Bundle b = new Bundle();
        Logger.log("EditCommunityServicesFragment newInstance()");
        b.putParcelable("ARG_COMMUNITY", community);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds the request map from the current picker positions through putSetting, giving it each
     * setting's key, its stored value and the chosen position. The pickers must already be bound
     * by createContentView.
     */
    @Override
    protected Map<String, String> collectSettings(VKApiCommunitySettings settings) {
        HashMap<String, String> result = new HashMap<>();
        // These keys must match the case labels in saveSettings, so that the map this method
        // builds can be written back there. Note that documentsPicker maps to "docs" and
        // videoPicker to "video".
        EditCommunityFragment.putSetting("wall", settings.wall, wallPicker.getSelectedItemPosition(), result);
        EditCommunityFragment.putSetting("photos", settings.photos, photosPicker.getSelectedItemPosition(), result);
        EditCommunityFragment.putSetting("video", settings.video, videoPicker.getSelectedItemPosition(), result);
        EditCommunityFragment.putSetting("audio", settings.audio, audioPicker.getSelectedItemPosition(), result);
        EditCommunityFragment.putSetting("docs", settings.docs, documentsPicker.getSelectedItemPosition(), result);
        EditCommunityFragment.putSetting("wiki", settings.wiki, wikiPicker.getSelectedItemPosition(), result);
        EditCommunityFragment.putSetting("topics", settings.topics, topicsPicker.getSelectedItemPosition(), result);
        // The four page-only settings are added only for page settings, so a non-page map has at
        // most the seven common keys.
        if (settings instanceof VKApiPageSettings) {
            VKApiPageSettings pageSettings = (VKApiPageSettings) settings;
            EditCommunityFragment.putSetting("links", pageSettings.links, linksPicker.getSelectedItemPosition(), result);
            EditCommunityFragment.putSetting("events", pageSettings.events, eventsPicker.getSelectedItemPosition(), result);
            EditCommunityFragment.putSetting("places", pageSettings.places, placesPicker.getSelectedItemPosition(), result);
            EditCommunityFragment.putSetting("contacts", pageSettings.contacts, contactsPicker.getSelectedItemPosition(), result);
        }

        return result;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Binds every picker, the page-only ones included, so later calls can reference all eleven
        // fields whatever the community type.
        View root = inflater.inflate(R.layout.fragment_edit_group_services, container, false);

        wallPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_wall);
        photosPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_photos);
        videoPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_videos);
        audioPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_audios);
        documentsPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_documents);
        topicsPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_topics);
        wikiPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_wikies);
        linksPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_links);
        eventsPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_events);
        placesPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_places);
        contactsPicker = (DialogItemsPickerView) root.findViewById(R.id.edit_community_contacts);
        return root;
    }

    /**
     * Item lists are always loaded, but positions are set from the settings only when there is no
     * saved state, so a re-created fragment does not overwrite the choices already made.
     */
    @Override
    protected void populateViews(VKApiCommunityFull communityFull, VKApiCommunitySettings settings, Bundle savedInstanceState) {
        final boolean isPageSettings = settings instanceof VKApiPageSettings;
        // Page settings use the same two-entry list for all eleven pickers. Other communities give
        // the wall a four-entry list, give the remaining six a three-entry list, and hide the
        // page-only pickers.
        if (isPageSettings) {
            // group settings 2 selection
            wallPicker.setItems(R.array.entries_group_settings_2_selection);
            photosPicker.setItems(R.array.entries_group_settings_2_selection);
            videoPicker.setItems(R.array.entries_group_settings_2_selection);
            audioPicker.setItems(R.array.entries_group_settings_2_selection);
            documentsPicker.setItems(R.array.entries_group_settings_2_selection);
            topicsPicker.setItems(R.array.entries_group_settings_2_selection);
            wikiPicker.setItems(R.array.entries_group_settings_2_selection);
            linksPicker.setItems(R.array.entries_group_settings_2_selection);
            eventsPicker.setItems(R.array.entries_group_settings_2_selection);
            placesPicker.setItems(R.array.entries_group_settings_2_selection);
            contactsPicker.setItems(R.array.entries_group_settings_2_selection);

            linksPicker.setVisibility(View.VISIBLE);
            eventsPicker.setVisibility(View.VISIBLE);
            placesPicker.setVisibility(View.VISIBLE);
            contactsPicker.setVisibility(View.VISIBLE);

        } else {
            // group settings 4 selection
            wallPicker.setItems(R.array.entries_group_settings_4_selection);

            // group settings 3 selection
            photosPicker.setItems(R.array.entries_group_settings_3_selection);
            videoPicker.setItems(R.array.entries_group_settings_3_selection);
            audioPicker.setItems(R.array.entries_group_settings_3_selection);
            documentsPicker.setItems(R.array.entries_group_settings_3_selection);
            topicsPicker.setItems(R.array.entries_group_settings_3_selection);
            wikiPicker.setItems(R.array.entries_group_settings_3_selection);
            // Hidden with GONE so they take no space. collectSettings also skips them for non-page
            // settings, so their positions are never sent.
            linksPicker.setVisibility(View.GONE);
            eventsPicker.setVisibility(View.GONE);
            placesPicker.setVisibility(View.GONE);
            contactsPicker.setVisibility(View.GONE);
        }

        // Items were set above before any position, so each stored value is applied as an index
        // into the list just loaded.
        if (savedInstanceState == null) {
            if (isPageSettings) {
                wallPicker.setSelectedItemPosition(settings.wall);
                photosPicker.setSelectedItemPosition(settings.photos);
                videoPicker.setSelectedItemPosition(settings.video);
                audioPicker.setSelectedItemPosition(settings.audio);
                documentsPicker.setSelectedItemPosition(settings.docs);
                topicsPicker.setSelectedItemPosition(settings.topics);
                wikiPicker.setSelectedItemPosition(settings.wiki);
                // The cast holds because this branch runs only when isPageSettings is true.
                VKApiPageSettings pageSettings = (VKApiPageSettings) settings;
                linksPicker.setSelectedItemPosition(pageSettings.links);
                eventsPicker.setSelectedItemPosition(pageSettings.events);
                placesPicker.setSelectedItemPosition(pageSettings.places);
                contactsPicker.setSelectedItemPosition(pageSettings.contacts);
            } else {
                wallPicker.setSelectedItemPosition(settings.wall);
                photosPicker.setSelectedItemPosition(settings.photos);
                videoPicker.setSelectedItemPosition(settings.video);
                audioPicker.setSelectedItemPosition(settings.audio);
                documentsPicker.setSelectedItemPosition(settings.docs);
                topicsPicker.setSelectedItemPosition(settings.topics);
                wikiPicker.setSelectedItemPosition(settings.wiki);
            }
        }
    }

    /**
     * Applies a map with the keys built by collectSettings, changing the settings object in place.
     * Each value must parse as an int, or Integer.parseInt throws NumberFormatException. Keys with
     * no case label are ignored.
     */
    @Override
    protected void saveSettings(Map<String, String> data, VKApiCommunityFull communityFull, VKApiCommunitySettings settings) {
        for (String key : data.keySet()) {

            switch (key) {
                case "wall":
                    settings.wall = Integer.parseInt(data.get(key));
                    break;
                case "photos":
                    settings.photos = Integer.parseInt(data.get(key));
                    break;
                case "video":
                    settings.video = Integer.parseInt(data.get(key));
                    break;
                case "audio":
                    settings.audio = Integer.parseInt(data.get(key));
                    break;
                case "docs":
                    settings.docs = Integer.parseInt(data.get(key));
                    break;
                case "topics":
                    settings.topics = Integer.parseInt(data.get(key));
                    break;
                case "wiki":
                    settings.wiki = Integer.parseInt(data.get(key));
                    break;
                // The page-only keys are applied only when the settings really are page settings,
                // so a stray "links" entry on a group is dropped.
                case "links":
                    if (settings instanceof VKApiPageSettings) {
                        VKApiPageSettings pageSettings = (VKApiPageSettings) settings;
                        pageSettings.links = Integer.parseInt(data.get(key));
                    }
                    break;
                case "events":
                    if (settings instanceof VKApiPageSettings) {
                        VKApiPageSettings pageSettings = (VKApiPageSettings) settings;
                        pageSettings.events = Integer.parseInt(data.get(key));
                    }
                    break;
                case "places":
                    if (settings instanceof VKApiPageSettings) {
                        VKApiPageSettings pageSettings = (VKApiPageSettings) settings;
                        pageSettings.places = Integer.parseInt(data.get(key));
                    }
                    break;
                case "contacts":
                    if (settings instanceof VKApiPageSettings) {
                        VKApiPageSettings pageSettings = (VKApiPageSettings) settings;
                        pageSettings.contacts = Integer.parseInt(data.get(key));
                    }
                    break;
            }
        }

        // The updated community is handed to the host only when it is an EditCommunityActivity;
        // any other host gets nothing.
        FragmentActivity activity = getActivity();
        if (activity instanceof EditCommunityActivity) {
            ((EditCommunityActivity) activity).setCommunity(communityFull);
        }
    }

    /**
     * Sets the position of the picker with view id pickerId. value must be a boxed Integer, since
     * the cast unboxes it. For example, a value of -1, or an id with no view in the fragment,
     * leaves every picker unchanged.
     */
    @Override
    public void setPickerValue(int pickerId, Object value) {
        int pickerValue = (int) value;

        DialogItemsPickerView picker = (DialogItemsPickerView) getFragmentView().findViewById(pickerId);
        if (pickerValue < 0 || picker == null) {
            return;
        }

        picker.setSelectedItemPosition(pickerValue);
    }
}
