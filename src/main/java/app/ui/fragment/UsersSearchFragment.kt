/*
 * Runs a people search with optional filters (sex, age range, relationship, country, city and two
 * checkboxes) and shows the matching profiles in a FriendsAdapter list. The base list fragment
 * asks for request tags through getMainRequestTag and getMoreRequestTag, and both build a search
 * call from the current filter widgets through buildSearchRequest: offset 0 for the first page,
 * and the adapter's offset for later pages. Responses come back through showResult, which appends
 * the profiles, advances the adapter offset and records the total count. Country and city come
 * from separate picker activities, are stored in fields, and are then shown in the two location
 * labels. The views bound in onViewCreated are used by onActivityCreated, which the fragment
 * lifecycle calls afterwards.
 */
package app.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatCheckBox
import app.newsfeed.FriendsAdapter
import app.newsfeed.FriendsAdapter.UserSelectionListener
import app.newsfeed.BaseAdapter2
import api.IntentFactory
import api.ApiRequests
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.ui.view.FontTextView
import com.welvevik.vkfree.ui.view.ArrowDrawable
import com.vk.sdk.api.model.VKApiCity
import com.vk.sdk.api.model.VKApiCountry
import com.vk.sdk.api.model.VKApiFriendsSearch
import com.vk.sdk.api.model.VKApiUserFull
import com.vk.sdk.api.model.VKUsersArray
import util.Logger

/**
 * The VKUsersArray type argument is the raw result type that convertData turns into a plain list
 * of users.
 */
class UsersSearchFragment : BaseListFragment<VKUsersArray>() {
    /**
     * The male and female relationship entry lists, built in onActivityCreated; the sex spinner's
     * listener swaps one of them into spinnerRelationship.
     */
    private lateinit var adapterRelationshipMale: ArrayAdapter<CharSequence>
    private lateinit var adapterRelationshipFemale: ArrayAdapter<CharSequence>
    /**
     * Read from the "group_id" argument, 0 by default, and passed into every search request.
     */
    private var groupId: Int = 0
    /**
     * Read from the "args.sex" argument, which is -1 when newInstance is called without a sex.
     */
    private var sex: Int = 0

    /**
     * The theme text colour, in one of two forms: a ColorStateList when the theme attribute is a
     * reference, or a plain colour int in textColor. updateLocationViews prefers the list when it
     * is non-null.
     */
    private var textColorStateList: ColorStateList? = null
    private var textColor: Int = 0

    /**
     * Set only by onActivityResult. Null means no location filter and is sent as id 0; picking a
     * country also resets city to null.
     */
    private var country: VKApiCountry? = null
    private var city: VKApiCity? = null

    private lateinit var spinnerRelationship: Spinner
    private lateinit var spinnerSex: Spinner
    private lateinit var spinnerAgeFrom: Spinner
    private lateinit var spinnerAgeTo: Spinner
    private lateinit var spinnerCountry: FontTextView
    private lateinit var spinnerCity: FontTextView
    private lateinit var btnExtendedSearch: FontTextView
    private lateinit var layoutExtendedSearch: View

    private lateinit var checkboxPhoto: AppCompatCheckBox
    private lateinit var checkboxOnline: AppCompatCheckBox

    /**
     * A click opens the user's profile through IntentFactory, and the other callbacks do nothing.
     */
    private val userActionListener: UserSelectionListener = object : UserSelectionListener {
        override fun onUserClicked(user: VKApiUserFull?) {
            val intent = IntentFactory.getUserIntent(user)
            startActivity(intent)
        }

        override fun onUserLongClicked(user: VKApiUserFull?) {}

        override fun onPositionClicked(position: Int) {}

        override fun onSelectionCleared() {}
    }

    @SuppressLint("ResourceType")
    private fun initTextColors() {
        val attrID = R.attr.themeTextColor
        val v = TypedValue()
        val theme = context!!.theme
        // resolveRefs is false, so a reference stays TYPE_REFERENCE and v.data holds the resource
        // id instead of a resolved colour.
        theme!!.resolveAttribute(attrID, v, false)
        if (v.type == TypedValue.TYPE_REFERENCE) {
            // a reference here points to a ColorStateList
            textColorStateList = TheApp.getAppContext().resources.getColorStateList(v.data)
        } else
            textColor = v.data

        // Posted to loadingView, so the labels are refreshed from the UI queue after the current
        // call returns; this runs after every country or city pick.
        loadingView.post { this.updateLocationViews() }
    }

    /**
     * The branch is chosen by city alone. With a city, both labels take the theme colour and the
     * city label shows the city title; otherwise both labels show the none string in gray.
     */
    private fun updateLocationViews() {
        if (city != null) {
            if (textColorStateList != null)
                spinnerCountry.setTextColor(textColorStateList)
            else
                spinnerCountry.setTextColor(textColor)
            spinnerCity.isEnabled = true
            if (city != null) {
                if (textColorStateList != null)
                    spinnerCity.setTextColor(textColorStateList)
                else
                    spinnerCity.setTextColor(textColor)
                spinnerCity.text = city?.title
            } else {
                spinnerCity.setTextColor(TheApp.getAppContext().resources.getColor(R.color.gray_ca))
                spinnerCity.setText(R.string.label_select_none)
            }
        } else {
            spinnerCountry.setTextColor(TheApp.getAppContext().resources.getColor(R.color.gray_ca))
            spinnerCountry.setText(R.string.label_select_none)

            spinnerCity.isEnabled = true
            spinnerCity.setTextColor(TheApp.getAppContext().resources.getColor(R.color.gray_ca))
            spinnerCity.setText(R.string.label_select_none)
        }
    }

    /**
     * Appends the next page, whereas onDataLoaded replaces the list; both cast the data unchecked
     * to a list of users.
     */
    override fun onMoreDataLoaded(data: Any) {
        val adapter = adapter as FriendsAdapter
        adapter.addItems(data as ArrayList<VKApiUserFull>)
    }

    override fun createAdapter(): BaseAdapter2<*> {
        return FriendsAdapter(activity, userActionListener, false, statusColor)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_search
    }

    override fun onDataLoaded(data: Any) {
        val adapter = adapter as FriendsAdapter
        adapter.setItems(data as ArrayList<VKApiUserFull>)
    }

    /**
     * forceReload is not used; the main request always starts at offset 0.
     */
    override fun getMainRequestTag(forceReload: Boolean): String {
        return buildSearchRequest(0)
    }

    override fun getMoreRequestTag(): String {
        val adapter = adapter as FriendsAdapter
        // The adapter offset is advanced in showResult by the number of search hits received, so
        // this asks for the page after them.
        return buildSearchRequest(adapter.getOffset())
    }

    /**
     * Reads every filter widget at call time and returns the tag from ApiRequests.searchUsers;
     * showResult later matches responses against this tag. Pages hold 20 users, and results go to
     * commandReceiver.
     */
    private fun buildSearchRequest(offset: Int): String {
        val online = checkboxPhoto.isChecked
        val online_mobile = checkboxOnline.isChecked
        val ageFrom: Int
        val ageTo: Int
        // Position 0 is the "from" label and means no bound. Since the list then starts at 14,
        // position p maps to age p + 13: position 1 gives 14 and position 66 gives 79.
        ageFrom = if (spinnerAgeFrom.selectedItemPosition > 0) spinnerAgeFrom.selectedItemPosition + 13 else 0
        ageTo = if (spinnerAgeTo.selectedItemPosition > 0) spinnerAgeTo.selectedItemPosition + 13 else 0

        // Sex and relationship are sent as raw spinner positions, with position 0 being each
        // list's first entry.
        val sex = spinnerSex.selectedItemPosition
        // 0 stands for no country; the same holds for city below.
        val countryID = if (country != null) country!!.id else 0
        val cityID = if (city != null) city!!.id else 0
        val relationship = spinnerRelationship.selectedItemPosition

        return ApiRequests.searchUsers(
            searchQuery, groupId, online, online_mobile,
            ageTo, ageFrom, relationship,
            countryID, cityID, sex, offset, 20, commandReceiver
        )
    }

    //Callbacks methods
    private fun onExtendedSearchClick(v: View) {
        // The arrow icon mirrors the panel state. Collapsing calls updateView, while expanding
        // only hides the keyboard.
        if (layoutExtendedSearch.visibility == View.VISIBLE) {
            layoutExtendedSearch.visibility = View.GONE
            btnExtendedSearch.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.arrow_list_down_svg, 0
            )
            updateView()
        } else {
            layoutExtendedSearch.visibility = View.VISIBLE
            btnExtendedSearch.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.arrow_list_up_svg, 0
            )
            hideKeyboard()
        }
    }

    private fun onCountryClick(v: View) {
        // The picked country comes back in onActivityResult under REQUEST_COUNTRY.
        startActivityForResult(IntentFactory.getCountrySelectIntent(), REQUEST_COUNTRY)
    }

    private fun onCityClick(v: View) {
        // The picked city comes back under REQUEST_CITY; the intent is built with 0 whatever
        // country is stored.
        startActivityForResult(IntentFactory.getCitySelectIntent(0), REQUEST_CITY)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        spinnerRelationship = rootView.findViewById(R.id.spinner_relationship)
        spinnerSex = rootView.findViewById(R.id.spinner_sex)
        spinnerAgeFrom = rootView.findViewById(R.id.spinner_age_from)
        spinnerAgeTo = rootView.findViewById(R.id.spinner_age_to)
        spinnerCountry = rootView.findViewById(R.id.spinner_country)
        // The country label is hidden here, although updateLocationViews still sets its text and
        // colour.
        spinnerCountry.visibility = View.GONE
        spinnerCity = rootView.findViewById(R.id.spinner_city)
        layoutExtendedSearch = rootView.findViewById(R.id.layout_extended_search)
        btnExtendedSearch = rootView.findViewById(R.id.btn_extended_search)
        checkboxPhoto = rootView.findViewById(R.id.checkbox_photo)
        checkboxOnline = rootView.findViewById(R.id.checkbox_online)

        btnExtendedSearch.setOnClickListener { v -> onExtendedSearchClick(v) }
        spinnerCountry.setOnClickListener { v -> onCountryClick(v) }
        spinnerCity.setOnClickListener { v -> onCityClick(v) }

        // setCompoundDrawables uses the drawable's current bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds are set to the intrinsic size first. Each checkbox gets its own
        // drawable instance.
        val photoArrowDrawable = ArrowDrawable(context)
        photoArrowDrawable.setBounds(
            0, 0, photoArrowDrawable.getIntrinsicWidth(),
            photoArrowDrawable.getIntrinsicHeight()
        )
        checkboxPhoto.setCompoundDrawables(null, null, photoArrowDrawable, null)

        val onlineArrowDrawable = ArrowDrawable(context)
        onlineArrowDrawable.setBounds(
            0, 0, onlineArrowDrawable.getIntrinsicWidth(),
            onlineArrowDrawable.getIntrinsicHeight()
        )
        checkboxOnline.setCompoundDrawables(null, null, onlineArrowDrawable, null)
    }

    /**
     * Empties the list and zeroes totalCount on top of the base class clearing.
     */
    override fun clearSelection() {
        super.clearSelection()
        val adapter = adapter as FriendsAdapter
        adapter.clear()
        totalCount = 0
    }

    override fun isSearchRequired(): Boolean {
        // true when any filter is set, so a search can run without a query
        val isOnline = checkboxPhoto.isChecked
        val isOnlineMobile = checkboxOnline.isChecked
        // Position 0 of every spinner is its no-filter entry, so any position above 0 counts as a
        // filter, as does any location id above 0.
        val ageFrom = spinnerAgeFrom.selectedItemPosition
        val ageTo = spinnerAgeTo.selectedItemPosition
        val sex = spinnerSex.selectedItemPosition
        val countryID = if (country != null) country!!.id else 0
        val cityID = if (city != null) city!!.id else 0
        val relationShip = spinnerRelationship.selectedItemPosition
        return isOnline || isOnlineMobile || ageFrom > 0 || ageTo > 0 ||
                sex > 0 || countryID > 0 || cityID > 0 || relationShip > 0
    }

    /**
     * Used for both first and later pages. Responses are appended to the adapter rather than
     * replacing its contents.
     */
    override fun showResult(requestId: String, responseData: Any) {
        // A response whose tag matches neither pending request, such as one left over from an
        // older filter set, is dropped.
        if (requestId != moreRequestTag && requestId != mainRequestTag)
            return

        // Clearing this lets updateEmptyState hide loadingView once loading ends.
        moreRequestTag = null
        // With no query and no filter, the response is discarded and the list stays as it is.
        if (TextUtils.isEmpty(searchQuery) && !isSearchRequired()) {
            loadingInProgress = false
            return
        }

        val data = ArrayList<VKApiUserFull>()
        var count = 0
        var added = 0
        // a friends search response holds profiles and search results separately
        if (responseData is VKApiFriendsSearch) {
            // Profiles are listed first, but added and count come only from the search part. With
            // 3 profiles, 20 hits and a count of 150, the list gains 23 items, the offset grows by
            // 20 and totalCount becomes 150.
            val friendsSearch = responseData

            if (friendsSearch.profiles != null)
                data.addAll(friendsSearch.profiles!!)

            if (friendsSearch.search != null) {
                added = friendsSearch.search!!.size
                count = friendsSearch.search!!.getCount()
                data.addAll(friendsSearch.search!!)
            }
        } else {
            // Any other response type fails this cast with a ClassCastException.
            val users = responseData as VKUsersArray
            count = users.getCount()
            added = users.size

            data.addAll(users)
        }
        totalCount = count

        // On an empty page the adapter's offset and total stay unchanged, though the totalCount
        // field is still updated.
        if (!data.isEmpty()) {
            val adapter = adapter as FriendsAdapter
            adapter.setOffset(adapter.getOffset() + added)
            adapter.setTotalCount(totalCount)
            adapter.addItems(data)
        }

        updateEmptyText()

        // setLoading(false) leaves loadingView visible if moreRequestTag is still set, but it was
        // cleared above.
        setLoading(false)
        loadingInProgress = false
    }

    /**
     * The keyboard is always hidden, but the panel collapses only when some filter is set, so an
     * empty filter panel stays open.
     */
    fun collapseExtendedSearch() {
        hideKeyboard()

        if (isSearchRequired()) {
            layoutExtendedSearch.visibility = View.GONE
            btnExtendedSearch.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.arrow_list_down_svg, 0
            )
        }
    }

    override fun getItems2(): ArrayList<VKApiUserFull>? {
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Removes the recycler's first decoration; RecyclerView throws IndexOutOfBoundsException
        // if none has been added.
        recyclerView.removeItemDecorationAt(0)
        // The !! throws if the fragment has no arguments; newInstance always sets them.
        groupId = arguments?.getInt("group_id", 0)!!
        sex = arguments?.getInt("args.sex", -1)!!

        val extendedSearchOptionView = rootView.findViewById<View>(R.id.extended_search_option)
        extendedSearchOptionView.visibility = View.VISIBLE
        val adapter = ArrayAdapter.createFromResource(
            requireActivity().baseContext, R.array.entries_sex_search,
            R.layout.spinner_simple_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSex.adapter = adapter

        adapterRelationshipMale = ArrayAdapter.createFromResource(
            requireActivity().baseContext, R.array.entries_relation_male,
            R.layout.spinner_simple_item
        )
        adapterRelationshipMale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapterRelationshipFemale = ArrayAdapter.createFromResource(
            requireActivity().baseContext, R.array.entries_relation_female,
            R.layout.spinner_simple_item
        )
        adapterRelationshipFemale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val ages = ArrayList<String>()
        ages.add(TheApp.getAppContext().getString(R.string.label_friends_search_from))
        val ages2 = ArrayList<String>()
        ages2.add(TheApp.getAppContext().getString(R.string.label_friends_search_to))
        // Covers ages 14 to 79: 66 numbered entries after the label, at positions 1 to 66,
        // matching the +13 mapping in buildSearchRequest.
        for (i in 14..79) {
            ages.add(TheApp.getAppContext().getString(R.string.label_friends_search_from_num, i))
            ages2.add(TheApp.getAppContext().getString(R.string.label_friends_search_to_num, i))
        }
        var adapterAge = ArrayAdapter(
            requireActivity().baseContext, R.layout.spinner_simple_item,
            ages
        )
        adapterAge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerAgeFrom.adapter = adapterAge

        adapterAge = ArrayAdapter(
            requireActivity().baseContext, R.layout.spinner_simple_item,
            ages2
        )
        adapterAge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerAgeTo.adapter = adapterAge

        // The male list is installed first, and the listener switches to the female list when sex
        // position 1 is selected.
        spinnerSex.onItemSelectedListener = spinnerItemSelectedListener
        spinnerRelationship.adapter = adapterRelationshipMale

        // Also schedules updateLocationViews, so the location labels start in the gray none state.
        initTextColors()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for the two picker codes is handled here; anything else,
        // including a cancelled pick, goes to the superclass.
        if ((requestCode == REQUEST_COUNTRY || requestCode == REQUEST_CITY) && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Id 0 clears the filter, so a picker can reset a location by returning 0.
                val id = data.getIntExtra("extra.id", 0)
                val title = data.getStringExtra("extra.title")
                if (requestCode == REQUEST_COUNTRY) {
                    if (id == 0)
                        country = null
                    else {
                        val country = VKApiCountry()
                        country.id = id
                        country.title = title
                        this.country = country
                    }
                    // Any country result clears the city, so a city from an earlier country is
                    // never kept.
                    city = null
                } else {
                    if (id == 0)
                        city = null
                    else {
                        val city = VKApiCity()
                        city.id = id
                        city.title = title
                        this.city = city
                    }
                }
                // Refreshes the label colours and texts for the new selection.
                initTextColors()

                hideKeyboard()
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Does nothing before loadingView exists; otherwise the visibility change is posted to the UI
     * queue.
     */
    override fun setLoading(loading: Boolean) {
        if (loadingView == null)
            return

        loadingView?.post { this.updateEmptyState(loading) }
    }

    private fun updateEmptyState(loading: Boolean) {
        if (loading) {
            // With an empty list the full-screen spinner shows; otherwise only the footer spinner
            // shows under the existing items.
            if (adapter.getItemCount() == 0) {
                emptyTextView?.visibility = View.GONE
                loadingView?.visibility = View.VISIBLE
            } else {
                loadingMoreView?.visibility = View.VISIBLE
            }
        } else {
            // loadingView stays visible while a next-page request is still pending.
            if (loadingView != null && moreRequestTag == null)
                loadingView.visibility = View.GONE
            if (loadingMoreView != null)
                loadingMoreView.visibility = View.GONE
        }

    }

    /**
     * Copies the users into a new ArrayList; null input gives null.
     */
    override fun convertData(result: VKUsersArray?): ArrayList<VKApiUserFull>? {
        if (result == null)
            return null

        val users = ArrayList<VKApiUserFull>()
        for (u in result)
            users.add(u)
        return users
    }

    private val spinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // Sex position 1 selects the female relationship entries, and every other position
            // selects the male ones.
            spinnerRelationship.adapter = if (position == 1) {
                adapterRelationshipFemale
            } else adapterRelationshipMale
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    companion object {
        /**
         * The request codes that tell the country and city picker results apart in
         * onActivityResult.
         */
        private val REQUEST_COUNTRY = 0
        private val REQUEST_CITY = 1

        @JvmStatic
        fun newInstance(groupId: Int): UsersSearchFragment {
            return newInstance(groupId, -1)
        }

        /**
         * Stores groupId and sex in the argument bundle, which onActivityCreated reads back with
         * the same keys.
         */
        fun newInstance(groupId: Int, sex: Int): UsersSearchFragment {
            val usersSearchFragment = UsersSearchFragment()
            val args = Bundle()
            args.putInt("group_id", groupId)
            Logger.log("UsersSearchFragment newInstance()")
            args.putInt("args.sex", sex)
            usersSearchFragment.arguments = args
            return usersSearchFragment
        }
    }
}
