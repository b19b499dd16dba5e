/*
 * Provides the info-editing form for a community, with three variants chosen by the settings
 * class. Page settings get a category and subcategory spinner and no access choice. Group settings
 * get a subject and access spinner, and event settings also get start and end date pickers.
 * createContentView binds the views, and populateViews fills them. collectSettings compares the
 * form with the settings and returns only changed API keys as strings. saveSettings parses those
 * strings back into the settings and community and passes the community to an
 * EditCommunityActivity host.
 */
package app.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DatePickerDialogFragment;
import app.dialog.TimePickerDialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.EditCommunityActivity;
import com.welvevik.vkfree.ui.view.TimePickerView;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiCommunitySettings;
import com.vk.sdk.api.model.VKApiCommunitySubject;
import com.vk.sdk.api.model.VKApiCommunitySubjectGroup;
import com.vk.sdk.api.model.VKApiEventSettings;
import com.vk.sdk.api.model.VKApiGroupSettings;
import com.vk.sdk.api.model.VKApiPageSettings;

import util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditCommunityInfoFragment extends EditCommunityFragment implements DatePickerDialogFragment.DateSetListener, TimePickerDialogFragment.TimeSetListener
{
	private EditText titleInput;
	private EditText descriptionInput;
	private EditText addressInput;
	private EditText websiteInput;
	private Spinner subjectSpinner;
	private Spinner subsubjectSpinner;
	private Spinner accessSpinner;
	/**
	 * Both pickers work in milliseconds while the settings store seconds, hence the division by
	 * 1000 when collecting and the multiplication by 1000 when populating.
	 */
	private TimePickerView startDatePicker;
	private TimePickerView endDatePicker;
	private View eventDateContainer;
	private View accessHolder;

	/**
	 * Sorts the caller's list in place. The spinner position therefore matches the index in that
	 * same list, which the category listener in populateViews relies on.
	 */
	private <T extends VKApiCommunitySubject> void populateSpinner(Spinner spinner, List<T> subjects)
	{
		Collections.sort(subjects);
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(getActivity(), R.layout.spinner_simple_item, subjects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Scans linearly and selects the first subject with the id. It returns that position, or -1
	 * with the current selection left as is.
	 */
	private int selectItemById(Spinner spinner, int id)
	{
		for (int i = 0; i < spinner.getCount(); i++) {
			VKApiCommunitySubject subject = (VKApiCommunitySubject)spinner.getItemAtPosition(i);
			if (subject.getId() == id) {
				spinner.setSelection(i);
				return i;
			}
		}

		return -1;
	}

	public static EditCommunityInfoFragment newInstance(VKApiCommunityFull community)
	{
		EditCommunityInfoFragment fragment = new EditCommunityInfoFragment();

		Bundle args = new Bundle();
		Logger.log("EditCommunityInfoFragment newInstance()");
		args.putParcelable("ARG_COMMUNITY", community);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Only differing values are put in the map. For pages, category and subcategory are sent as a
	 * pair. For example, if the category stays 5 while the subcategory goes from 3 to 7, both keys
	 * are written.
	 */
	@Override
	protected Map<String, String> collectSettings(VKApiCommunitySettings settings)
	{
		Map<String, String> changes = new HashMap<>();
		putTextIfChanged("title", settings.title, titleInput.getText(), changes);
		putTextIfChanged("description", settings.description, descriptionInput.getText(), changes);
		putTextIfChanged("address", settings.address, addressInput.getText(), changes);
		putTextIfChanged("website", settings.website, websiteInput.getText(), changes);

		if (settings instanceof VKApiPageSettings) {
			VKApiPageSettings pageSettings = (VKApiPageSettings)settings;
			VKApiCommunitySubject subsubject = (VKApiCommunitySubject)subsubjectSpinner.getSelectedItem();
			int category = ((VKApiCommunitySubject)subjectSpinner.getSelectedItem()).getId();
			// An empty or unset subcategory spinner has no selected item, which is sent as
			// subcategory 0.
			int subcategory = subsubject != null ? subsubject.getId() : 0;
			if (category != pageSettings.public_category || subcategory != pageSettings.public_subcategory) {
				changes.put("public_category", String.valueOf(category));
				changes.put("public_subcategory", String.valueOf(subcategory));
			}
		} else {
			VKApiGroupSettings groupSettings = (VKApiGroupSettings)settings;
			VKApiCommunitySubject subject = (VKApiCommunitySubject)subjectSpinner.getSelectedItem();
			putSetting("subject", groupSettings.subject, subject.getId(), changes);
			// Access is stored as the spinner position, so the order of the access entries array
			// must match the access codes; populateViews selects by the same position.
			putSetting("access", groupSettings.access, accessSpinner.getSelectedItemPosition(), changes);

			if (settings instanceof VKApiEventSettings) {
				VKApiEventSettings eventSettings = (VKApiEventSettings)settings;
				// The picker's milliseconds are divided to get seconds; for example, 3,600,000 ms
				// becomes 3600.
				putLongIfChanged("event_start_date", eventSettings.start_date, startDatePicker.getDate() / 1000, changes);
				putLongIfChanged("event_finish_date", eventSettings.finish_date, endDatePicker.getDate() / 1000, changes);
			}
		}

		return changes;
	}

	/**
	 * Each key is written back only if the settings object is of the matching kind; strings are
	 * parsed to int or long as required. Title, description and website also update the community,
	 * while address updates only the settings.
	 */
	@Override
	protected void saveSettings(Map<String, String> changes, VKApiCommunityFull community, VKApiCommunitySettings settings)
	{
		Set<String> keys = changes.keySet();
		for (String key : keys) {
			String value = changes.get(key);
			switch (key) {
				case "title":
					settings.title = value;
					community.name = value;
					break;

				case "description":
					settings.description = value;
					community.description = value;
					break;

				case "address":
					settings.address = value;
					break;

				case "website":
					settings.website = value;
					community.site = value;
					break;

				case "public_category":
					if (settings instanceof VKApiPageSettings) {
						((VKApiPageSettings)settings).public_category = Integer.parseInt(value);
					}
					break;

				case "public_subcategory":
					if (settings instanceof VKApiPageSettings) {
						((VKApiPageSettings)settings).public_subcategory = Integer.parseInt(value);
					}
					break;

				case "subject":
					if (settings instanceof VKApiGroupSettings) {
						((VKApiGroupSettings)settings).subject = Integer.parseInt(value);
					}
					break;

				case "access":
					if (settings instanceof VKApiGroupSettings) {
						((VKApiGroupSettings)settings).access = Integer.parseInt(value);
					}
					break;

				case "event_start_date":
					if (settings instanceof VKApiEventSettings) {
						((VKApiEventSettings)settings).start_date = Long.parseLong(value);
					}
					break;

				case "event_finish_date":
					if (settings instanceof VKApiEventSettings) {
						((VKApiEventSettings)settings).finish_date = Long.parseLong(value);
					}
					break;
			}
		}

		FragmentActivity activity = getActivity();
		if (activity instanceof EditCommunityActivity) {
			((EditCommunityActivity)activity).setCommunity(community);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		// The tags set on the two pickers are the same strings that onDateSelected and
		// onTimeSelected switch on to pick the target view.
		View view = inflater.inflate(R.layout.fragment_edit_group_info, container, false);
		titleInput = (EditText)view.findViewById(R.id.edit_community_title);
		descriptionInput = (EditText)view.findViewById(R.id.edit_community_description);
		addressInput = (EditText)view.findViewById(R.id.edit_community_short_address);
		websiteInput = (EditText)view.findViewById(R.id.edit_community_website);

		subjectSpinner = (Spinner)view.findViewById(R.id.edit_community_subject);
		subsubjectSpinner = (Spinner)view.findViewById(R.id.edit_community_subsubject);
		accessSpinner = (Spinner)view.findViewById(R.id.edit_community_access);
		accessHolder = view.findViewById(R.id.edit_community_access_holder);

		eventDateContainer = view.findViewById(R.id.event_date_container);
		startDatePicker = (TimePickerView)view.findViewById(R.id.event_start_time_picker);
		startDatePicker.setTag("TAG_START_DATE_PICKER");
		endDatePicker = (TimePickerView)view.findViewById(R.id.event_end_time_picker);
		endDatePicker.setTag("TAG_END_DATE_PICKER");

		return view;
	}

	/**
	 * Visibility and adapters are set on every call. Text, selections and dates are written only
	 * when there is no saved state, so restored user edits are kept.
	 */
	@Override
	protected void populateViews(VKApiCommunityFull community, VKApiCommunitySettings settings, Bundle savedInstanceState)
	{
		// Hidden by default and shown again only for event settings.
		eventDateContainer.setVisibility(View.GONE);

		if (settings instanceof VKApiPageSettings) {
			final VKApiPageSettings pageSettings = (VKApiPageSettings)settings;

			accessHolder.setVisibility(View.GONE);

			// The position is read before the subject adapter is set in this call. The stored
			// subcategory is reselected on first creation or when this position is above 0.
			final int savedSubject = subsubjectSpinner.getSelectedItemPosition();
			final boolean firstCreation = savedInstanceState == null;
			subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// The position indexes public_category_list directly, which holds because
					// populateSpinner sorted that list in place before setting the adapter.
					VKApiCommunitySubjectGroup subjectGroup = pageSettings.public_category_list.get(position);
					if (!subjectGroup.subtypes_list.isEmpty()) {
						subsubjectSpinner.setVisibility(View.VISIBLE);
						populateSpinner(subsubjectSpinner, subjectGroup.subtypes_list);
					} else {
						subsubjectSpinner.setVisibility(View.GONE);
						return;
					}

					// The stored subcategory is reselected only on first creation or when a later
					// subcategory position was saved, so other category changes keep the new
					// subcategory adapter's default selection.
					if (firstCreation || savedSubject > 0) {
						selectItemById(subsubjectSpinner, pageSettings.public_subcategory);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			// The listener is attached before the adapter, so the selection made when the adapter
			// is set also fills the subcategory spinner.
			populateSpinner(subjectSpinner, pageSettings.public_category_list);
		} else {
			VKApiGroupSettings groupSettings = (VKApiGroupSettings)settings;
			// Adds a subject with id 0 to the settings' own list, so a stored subject of 0 can be
			// matched by selectItemById.
			groupSettings.subject_list.add(new VKApiCommunitySubject(0, getString(R.string.label_not_specified)));
			populateSpinner(subjectSpinner, groupSettings.subject_list);

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.entries_community_access, R.layout.spinner_simple_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accessSpinner.setAdapter(adapter);

			subsubjectSpinner.setVisibility(View.GONE);
			accessHolder.setVisibility(View.VISIBLE);

			if (groupSettings instanceof VKApiEventSettings) {
				eventDateContainer.setVisibility(View.VISIBLE);
			}
		}

		if (savedInstanceState == null) {
			titleInput.setText(settings.title);
			descriptionInput.setText(settings.description);
			addressInput.setText(settings.address);
			websiteInput.setText(settings.website);

			if (settings instanceof VKApiPageSettings) {
				VKApiPageSettings pageSettings = (VKApiPageSettings)settings;
				// the subcategory is selected once the category listener fires
				selectItemById(subjectSpinner, pageSettings.public_category);
			} else {

				VKApiGroupSettings groupSettings = (VKApiGroupSettings)settings;
				selectItemById(subjectSpinner, groupSettings.subject);
				accessSpinner.setSelection(groupSettings.access);

				if (groupSettings instanceof VKApiEventSettings) {
					VKApiEventSettings eventSettings = (VKApiEventSettings)settings;
					// A date of 0 leaves the picker unchanged. A set start date also becomes the
					// end picker's minimum, converted from seconds to milliseconds.
					if (eventSettings.start_date != 0) {
						startDatePicker.setDate(eventSettings.start_date * 1000);
						endDatePicker.setMinDate(eventSettings.start_date * 1000);
					}
					if (eventSettings.finish_date != 0) {
						endDatePicker.setDate(eventSettings.finish_date * 1000);
					}
				}
			}
		}
	}

	/**
	 * Routes the picked date to the picker whose tag matches; unknown tags are ignored, and
	 * onTimeSelected below does the same for times.
	 */
	@Override
	public void onDateSelected(String tag, int year, int monthOfYear, int dayOfMonth)
	{
		switch (tag) {
			case "TAG_START_DATE_PICKER":
				startDatePicker.updateDate(year, monthOfYear, dayOfMonth);
				break;
			case "TAG_END_DATE_PICKER":
				endDatePicker.updateDate(year, monthOfYear, dayOfMonth);
				break;
		}
	}

	@Override
	public void onTimeSelected(String tag, int hourOfDay, int minute)
	{
		switch (tag) {
			case "TAG_START_DATE_PICKER":
				startDatePicker.updateTime(hourOfDay, minute);
				break;
			case "TAG_END_DATE_PICKER":
				endDatePicker.updateTime(hourOfDay, minute);
				break;
		}
	}
}
