/*
 * Shows an editable form for a VKApiUserFull profile and sends the edits back through ApiRequests.
 * onCreateView only binds the widgets; onActivityCreated then attaches adapters and click
 * handlers, and either restores the user from saved state or starts a load. All edits are written
 * into the shared `user` object: spinner listeners, the date picker callback and the partner,
 * country and city pickers (request codes 1, 2, 3) all change it, and populateFields re-renders
 * the widgets from it. Each API call stores its returned id in a field, and showResult and
 * onRequestFailed compare against those ids to route every response. The done menu item reads
 * `user` and the widgets and submits the save.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiCity;
import com.vk.sdk.api.model.VKApiCountry;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKEditProfileResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.UserFormatter;
import util.Logger;
import graphics.IconLoader;
import net.ApiRequest;
import api.IntentFactory;
import api.ApiRequests;
import app.dialog.DatePickerDialogFragment;

public class EditProfileFragment extends BaseFragment {
    /**
     * Writes user.bdate as day.month.year with zero padding, for example "07.03.1990". The fixed
     * US locale keeps the digits independent of the device language.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    private View loadingView;
    private Spinner sexSpinner;
    private Spinner birthdaySpinner;
    private Spinner relationSpinner;
    private EditText lastNameEdit;
    private EditText firstNameEdit;
    private EditText maidenNameEdit;
    private EditText hometownEdit;
    private TextView birthdayText;
    private TextView countryText;
    private TextView cityText;
    private View partnerView;
    private TextView partnerNameText;
    private TextView partnerRoleText;
    private ImageView avatarView;
    private TextView nameChangeErrorText;
    private View nameRequestView;
    private View nameRequestDeleteButton;
    private TextView nameRequestLine1;
    private TextView nameRequestLine2;

    private ArrayAdapter<CharSequence> maleRelationAdapter;
    private ArrayAdapter<CharSequence> femaleRelationAdapter;
    private MenuItem doneMenuItem;

    /**
     * Holds the profile being edited, changed in place by every handler. It is null until the load
     * result arrives or saved state restores it. The click handlers and the done action read it
     * directly, so they depend on it having been set.
     */
    private VKApiUserFull user;

    /**
     * Only one of these two colour fields is used. populateFields fills one or the other,
     * depending on how the theme attribute resolves.
     */
    private int defaultTextColor;
    private ColorStateList textColorStateList;

    /**
     * These hold the ids returned by ApiRequests, so callbacks can tell which request a result or
     * failure belongs to.
     */
    private String loadProfileRequestId;
    private String saveProfileRequestId;
    private String cancelNameRequestId;

    /**
     * Stores the spinner position directly as the relation code, so positions in both relation
     * arrays must match the codes that updateRelationshipViews switches on.
     */
    private AdapterView.OnItemSelectedListener relationListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 stores code 0, which updateRelationshipViews treats as a case that hides
            // the partner row.
            user.relation = position;
            updateRelationshipViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener sexListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 1 maps to sex 1 and any other position maps to 2, for example position 0
            // gives 2. This matches populateFields, which selects position 1 only for sex 1.
            user.sex = position == 1 ? 1 : 2;
            // Only sex 1 shows the maiden name field.
            maidenNameEdit.setVisibility(position == 1 ? View.VISIBLE : View.GONE);

            // Changing sex drops the chosen partner and switches the relation labels to the
            // matching gendered array.
            user.relationPartner = null;
            relationSpinner.setAdapter(user.sex == 1 ? femaleRelationAdapter : maleRelationAdapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty value leaves the field's current text in place. Otherwise the cursor is
     * moved to the end of the inserted text.
     */
    private void setTextIfNotEmpty(EditText editView, String textEdit) {
        if (!TextUtils.isEmpty(textEdit)) {
            editView.setText(textEdit);
            editView.setSelection(textEdit.length());
        }
    }

    /**
     * Recomputes the partner row from user.relation, user.sex and user.relationPartner.
     */
    private void updateRelationshipViews() {
        if (user == null) {
            return;
        }

        int roleResId = -1;
        // Codes 0, 1 and 6 hide the partner row, and 2, 3, 4, 5 and 7 show it. Any other code
        // leaves the row's visibility unchanged.
        switch (user.relation) {
            case 1:
            case 0:
            case 6:
                partnerView.setVisibility(View.GONE);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                partnerView.setVisibility(View.VISIBLE);
                break;
        }

        // Picks the role label. Codes 3 and 4 are gendered: relation 4 with sex 2 gives
        // label_partner_wife, and with any other sex it gives label_partner_husband.
        switch (user.relation) {
            case 2:
                roleResId = R.string.label_partner_who;
                break;

            case 3:
                if (user.sex == 2) {
                    roleResId = R.string.label_partner_bride;
                } else {
                    roleResId = R.string.label_partner_groom;
                }
                break;

            case 4:
                if (user.sex == 2) {
                    roleResId = R.string.label_partner_wife;
                } else {
                    roleResId = R.string.label_partner_husband;
                }
                break;

            case 5:
                roleResId = R.string.label_partner;
                break;

            case 7:
                roleResId = R.string.label_partner_with;
                break;
        }

        // The -1 sentinel remains for codes 0, 1, 6 and unknown codes, which clears the role text.
        if (roleResId != -1) {
            partnerRoleText.setText(roleResId);
        } else {
            partnerRoleText.setText("");
        }

        // With a partner, shows their full name and loads their photo, using the empty avatar as
        // placeholder. Without one, shows the placeholder avatar and a prompt to select a partner.
        if (user.relationPartner != null) {
            partnerNameText.setText(UserFormatter.getFullName(user.relationPartner));
            getImageLoader().loadImage(UserFormatter.getPhotoUrl(user.relationPartner),
                    avatarView, R.drawable.person_image_empty_small_svg);
        } else {
            avatarView.setImageResource(R.drawable.person_image_empty_small_svg);
            partnerNameText.setText(R.string.label_select_partner);
        }
    }

    /**
     * Renders every widget from `user` and does nothing while it is null. It is called after a
     * load, after restoring state and after a country or city pick. Each call rewrites the text
     * fields too.
     */
    private void populateFields() {
        if (user == null) {
            return;
        }

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        // Passing false for resolveRefs leaves a reference unresolved. A reference is then loaded
        // as a colour state list, and any other value is taken as a plain colour.
        theme.resolveAttribute(R.attr.themeTextColor, typedValue, false);
        if (typedValue.type == TypedValue.TYPE_REFERENCE) {
            textColorStateList = TheApp.getContext().getResources().getColorStateList(typedValue.data);
        } else {
            defaultTextColor = typedValue.data;
        }

        // The widget updates are posted to the view's queue, so they run on the UI thread whatever
        // thread delivered the result.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                setTextIfNotEmpty(lastNameEdit, user.last_name);
                setTextIfNotEmpty(firstNameEdit, user.first_name);
                setTextIfNotEmpty(maidenNameEdit, user.maiden_name);
                setTextIfNotEmpty(hometownEdit, user.home_town);

                // The request row is hidden first and shown again only for a pending request with
                // status "processing".
                nameRequestView.setVisibility(View.GONE);
                if (user.name_request != null && TextUtils.equals(user.name_request.status, "processing")) {
                    nameChangeErrorText.setVisibility(View.GONE);

                    // Copied into a final local, so the click listener keeps the id of this
                    // request even if user.name_request is replaced later.
                    final int nameRequestId = user.name_request.id;
                    nameRequestView.setVisibility(View.VISIBLE);
                    nameRequestDeleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            // The id is kept so showResult can recognise the cancel result, clear
                            // user.name_request and hide the row.
                            cancelNameRequestId = ApiRequests.cancelNameChangeRequest(nameRequestId, commandReceiver);
                        }
                    });
                    nameRequestLine1.setText(user.name_request.first_name + " " + user.name_request.last_name);
                    nameRequestLine2.setText(R.string.label_name_change_request);
                } else if (user.name_request != null && user.name_request.lang != null) {
                    nameChangeErrorText.setVisibility(View.VISIBLE);
                    nameChangeErrorText.setText(user.name_request.lang);
                }

                maidenNameEdit.setVisibility(user.sex == 1 ? View.VISIBLE : View.GONE);

                // The listener is detached while the selection is set, so this programmatic change
                // does not run sexListener. That listener would clear relationPartner and reset
                // the relation adapter.
                sexSpinner.setOnItemSelectedListener(null);
                sexSpinner.setSelection((user.sex == 1) ? 1 : 0, false);
                sexSpinner.setOnItemSelectedListener(sexListener);

                // user.bdate_visibility is used directly as a spinner position, so the
                // entries_birthday order must follow those values.
                birthdaySpinner.setSelection(user.bdate_visibility, false);

                // The label is written only when a birthday can be parsed; otherwise it keeps its
                // layout text.
                Pair<Date, ?> birthDate = UserFormatter.getBirthday(user);
                if (birthDate != null) {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, TheApp.getContext().getResources().getConfiguration().locale);
                    birthdayText.setText(df.format(birthDate.first));
                }

                // The adapter is set before the selection, so the relation code indexes the array
                // for the current sex. The listener is detached meanwhile for the same reason as
                // the sex spinner.
                relationSpinner.setAdapter(user.sex == 1 ? femaleRelationAdapter : maleRelationAdapter);
                relationSpinner.setOnItemSelectedListener(null);
                relationSpinner.setSelection(user.relation, false);
                relationSpinner.setOnItemSelectedListener(relationListener);
                updateRelationshipViews();

                // Without a country, both labels show the grey "none" text and the city label is
                // disabled, because the city picker needs a country id.
                if (user.country != null) {
                    if (textColorStateList != null) {
                        countryText.setTextColor(textColorStateList);
                    } else {
                        countryText.setTextColor(defaultTextColor);
                    }
                    countryText.setText(user.country.title);

                    cityText.setEnabled(true);
                    if (user.city != null) {
                        if (textColorStateList != null) {
                            cityText.setTextColor(textColorStateList);
                        } else {
                            cityText.setTextColor(defaultTextColor);
                        }
                        cityText.setText(user.city.title);
                    } else {
                        cityText.setTextColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
                        cityText.setText(R.string.label_select_none);
                    }
                } else {
                    countryText.setTextColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
                    countryText.setText(R.string.label_select_none);

                    cityText.setEnabled(false);
                    cityText.setTextColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
                    cityText.setText(R.string.label_select_none);
                }

                // Rebuilding the menu reruns onCreateOptionsMenu, which enables the done item now
                // that `user` is set.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    androidx.core.app.ActivityCompat.invalidateOptionsMenu(activity);
                }
            }
        });
    }

    /**
     * Inflates the done item and gives it an icon that changes with its enabled state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);

        doneMenuItem = menu.findItem(R.id.id_done);
        if (doneMenuItem != null) {
            StateListDrawable selectorDrawable = new StateListDrawable();
            // The disabled state uses the faded check icon. The empty state set matches every
            // state, and since a StateListDrawable takes the first match, it has to be added last.
            selectorDrawable.addState(new int[]{-android.R.attr.state_enabled},
                    IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_30_svg));
            selectorDrawable.addState(new int[] {},
                    IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_svg));
            doneMenuItem.setIcon(selectorDrawable);
        }

        // Done stays disabled until the profile is available.
        doneMenuItem.setEnabled(user != null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only inflates the layout and looks up views. Adapters, listeners and data are attached
     * later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(32);

        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        loadingView = rootView.findViewById(R.id.loading);
        sexSpinner = (Spinner) rootView.findViewById(R.id.spinner_sex);
        birthdaySpinner = rootView.findViewById(R.id.spinner_birthday);
        relationSpinner = rootView.findViewById(R.id.spinner_relationship);
        lastNameEdit = rootView.findViewById(R.id.edit_lastname);
        firstNameEdit = rootView.findViewById(R.id.edit_firstname);
        maidenNameEdit = rootView.findViewById(R.id.edit_maidenname);
        hometownEdit = rootView.findViewById(R.id.edit_hometown);
        birthdayText = rootView.findViewById(R.id.birthday);
        countryText = rootView.findViewById(R.id.country);
        cityText = rootView.findViewById(R.id.city);
        partnerView = rootView.findViewById(R.id.relationship_partner);
        nameChangeErrorText = rootView.findViewById(R.id.name_change_error);

        // These views are looked up inside the partner row, not the root, because they belong to
        // that row's layout.
        avatarView = (ImageView) partnerView.findViewById(R.id.user_avatar);
        partnerNameText = (TextView) partnerView.findViewById(R.id.user_name);
        partnerRoleText = (TextView) partnerView.findViewById(R.id.user_role);

        nameRequestView = rootView.findViewById(R.id.name_request);
        // The name request row shows text only, so its image is hidden.
        View userImage = nameRequestView.findViewById(R.id.image);
        userImage.setVisibility(View.GONE);
        nameRequestDeleteButton = nameRequestView.findViewById(R.id.delete);
        nameRequestLine1 = (TextView) nameRequestView.findViewById(R.id.line1);
        nameRequestLine2 = (TextView) nameRequestView.findViewById(R.id.line2);

        return rootView;
    }

    /**
     * Builds the save request from the widgets and the edited model, then shows progress until
     * showResult or onRequestFailed handles the reply.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id_done) {

            String firstName = firstNameEdit.getText().toString();
            String lastName =  lastNameEdit.getText().toString();
            String maidenName = maidenNameEdit.getText().toString();

            // An empty first or last name, or one equal to the loaded value, is sent as null.
            if (TextUtils.isEmpty(firstName) || TextUtils.equals(firstName, user.first_name)) {
                firstName = null;
            }

            if (TextUtils.isEmpty(lastName) || TextUtils.equals(lastName, user.last_name)) {
                lastName = null;
            }

            // The maiden name becomes null only when unchanged. A field cleared to "" over a
            // stored value is sent as the empty string.
            if (TextUtils.equals(maidenName, user.maiden_name)) {
                maidenName = null;
            }

            // Sex, birthday, partner, country and city come from the model, which the listeners
            // and pickers keep current. Visibility, relation and hometown come from the widgets.
            int sex = user.sex;
            int bdateVisibility = birthdaySpinner.getSelectedItemPosition();
            int relation = relationSpinner.getSelectedItemPosition();
            // Without a partner, -1 is sent as the partner id.
            int relationPartnerId = user.relationPartner != null ? user.relationPartner.id : -1;
            String homeTown = hometownEdit.getText().toString();

            showLoading();

            String bdate = user.bdate;
            // A missing country or city is sent as id 0, the same value the pickers use for
            // "none".
            int countryId = user.country == null ? 0 : user.country.id;
            int cityId = user.city == null ? 0 : user.city.id;

            saveProfileRequestId = ApiRequests.saveProfileInfo(firstName, lastName, maidenName, sex, relation,
                    relationPartnerId, bdate, bdateVisibility, homeTown, countryId, cityId, commandReceiver);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the edited model under "user", so onActivityCreated can restore it instead of loading
     * the profile again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("user", user);
    }

    /**
     * The month is Calendar's zero-based month, as a date picker reports it. For example (1990, 2,
     * 7) stores "07.03.1990". `user` must be non-null here.
     */
    public void setBirthdate(int year, int month, int day) {
        final Calendar bdate = Calendar.getInstance();
        bdate.set(Calendar.YEAR, year);
        bdate.set(Calendar.MONTH, month);
        bdate.set(Calendar.DAY_OF_MONTH, day);

        user.bdate = DATE_FORMAT.format(bdate.getTime());

        // The label shows the same date in the long localized format, posted so it runs on the UI
        // thread.
        birthdayText.post(new Runnable() {
            @Override
            public void run() {
                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, TheApp.getContext().getResources().getConfiguration().locale);
                birthdayText.setText(df.format(bdate.getTime()));
            }
        });
    }

    /**
     * Progress is dismissed first. Only a failed save with error code 100 and a message shows that
     * message. Every other failure goes to the base handling.
     */
    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode exception, ApiRequest<?> typeOfRequest) {
        hideProgressDialog();

        if (TextUtils.equals(saveProfileRequestId, requestId)
                && exception.getApiErrorCode() == 100 && exception.getErrorMessage() != null) {
            showErrorNotification(exception.getErrorMessage());
        } else {
            super.onRequestFailed(requestId, exception, typeOfRequest);
        }
    }

    /**
     * Routes results by comparing the id with each stored request id. Ids that match none of them
     * go to the superclass.
     */
    @Override
    public void showResult(String requestId, Object result) {
        if (TextUtils.equals(loadProfileRequestId, requestId)) {
            setLoading(false);

            // The load result replaces the model and fills the form.
            user = (VKApiUserFull) result;
            populateFields();
        } else if (TextUtils.equals(saveProfileRequestId, requestId)) {
            hideProgressDialog();

            VKEditProfileResponse response = (VKEditProfileResponse) result;
            // When the save reply carries a name request, its lang text is shown and the screen
            // stays open. Otherwise the host finishes with RESULT_OK.
            if (response != null && response.getNameRequest() != null) {
                showNotification(TheApp.getContext().getString(R.string.label_info), response.getNameRequest().lang);
            } else {
                finishWithResult(Activity.RESULT_OK, null);
            }
        } else if (TextUtils.equals(cancelNameRequestId, requestId)) {
            hideProgressDialog();

            // The toast and the model update both run only while an activity is attached.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, TheApp.getContext().getString(R.string.label_name_change_request_calceled), Toast.LENGTH_LONG).show();

                // Clearing the request keeps the model in step, so a later populateFields does not
                // show the row again.
                user.name_request = null;
                nameRequestView.post(new Runnable() {
                    @Override
                    public void run() {
                        nameRequestView.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            super.showResult(requestId, result);
        }
    }

    /**
     * Adapters are attached before any populateFields call, because that method selects spinner
     * positions and swaps the relation adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.entries_sex, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.entries_birthday, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        birthdaySpinner.setAdapter(adapter);

        // The two relation adapters are kept in fields, so the sex listener and populateFields can
        // switch between them.
        maleRelationAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.entries_relation_male, R.layout.spinner_simple_item);
        maleRelationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        femaleRelationAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.entries_relation_female, R.layout.spinner_simple_item);
        femaleRelationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored birthday, or on the current date when none can be
                // parsed.
                Pair<Date, ?> birthDate = UserFormatter.getBirthday(user);
                Calendar c = Calendar.getInstance();
                if (birthDate != null) {
                    c.setTime(birthDate.first);
                }
                DatePickerDialogFragment dpd = DatePickerDialogFragment.newInstanceOnDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "datePicker");
            }
        });

        partnerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the partner picker. Its filter value is 2 when user.sex is 1,
                // otherwise 1.
                int filter = user.sex == 1 ? 2 : 1;
                startActivityForResult(IntentFactory.createSelectFriendIntent(filter), 1);
            }
        });

        // Restored state comes first, so the network load runs only when no model was saved.
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
        }

        if (user == null) {
            setLoading(true);
            loadProfileRequestId = ApiRequests.getProfileInfo(commandReceiver);
        } else {
            populateFields();
        }

        countryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is the country picker.
                startActivityForResult(IntentFactory.createSelectCountryIntent(), 2);
            }
        });

        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3 is the city picker, which opens only when a country is set and
                // passes that country's id.
                if (user.country != null) {
                    startActivityForResult(IntentFactory.createSelectCityIntent(user.country.id), 3);
                }
            }
        });

        // Needed so onCreateOptionsMenu runs and the done item appears.
        setHasOptionsMenu(true);
    }

    /**
     * Applies picker results to `user` and re-renders. Results that are not RESULT_OK, and unknown
     * codes, are passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The partner arrives as a parcelable under "user". A missing partner
                        // leaves the current one in place.
                        VKApiUserFull partner = data.getParcelableExtra("user");
                        if (partner != null) {
                            user.relationPartner = partner;
                            updateRelationshipViews();
                        }
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }

                break;

            case 2:
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Both pickers return "extra.id" and "extra.title". An absent id reads as
                        // 0, which clears the selection.
                        int id = data.getIntExtra("extra.id", 0);
                        String title = data.getStringExtra("extra.title");

                        if (requestCode == 2) {
                            if (id == 0) {
                                user.country = null;
                            } else {
                                user.country = new VKApiCountry();
                                user.country.id = id;
                                user.country.title = title;
                            }
                            // Any country result clears the city, because the old city belongs to
                            // the previous country.
                            user.city = null;
                        } else {
                            if (id == 0) {
                                user.city = null;
                            } else {
                                user.city = new VKApiCity();
                                user.city.id = id;
                                user.city.title = title;
                            }
                        }

                        // A full re-render refreshes the country and city labels and the city
                        // label's enabled state.
                        populateFields();
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Shows or hides the loading overlay. The change is posted, so it runs on the UI thread even
     * when called from a request callback.
     */
    @Override
    protected void setLoading(final boolean loading) {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
