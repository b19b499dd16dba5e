package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiTitle;
import com.vk.sdk.api.model.VKList;

import api.ApiRequests;

/**
 * The countries, or a country's cities (0 for any country), of the API's places database whose names
 * start with the query; the one tapped is the host's result, as extra.id and extra.title.
 */
@SuppressWarnings("rawtypes")
public class PlaceListFragment extends RowsListFragment<VKList<VKApiTitle>, VKApiTitle> {

    private boolean cities;
    private int countryId;
    private String query = "";

    public static PlaceListFragment newInstance(boolean cities, int countryId) {
        PlaceListFragment fragment = new PlaceListFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg.cities", cities);
        args.putInt("arg.country_id", countryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cities = getArguments().getBoolean("arg.cities");
        countryId = getArguments().getInt("arg.country_id");
    }

    /** Lists the places for the query anew. */
    public void search(String query) {
        this.query = query;
        onPlaybackStopped();
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return cities ? ApiRequests.getCities(countryId, query, commandReceiver)
                : ApiRequests.getCountries(query, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        // one page holds them all
        return null;
    }

    @Override
    public String getTitle(VKApiTitle place) {
        return place.title;
    }

    @Override
    public String getImageUrl(VKApiTitle place) {
        return null;
    }

    @Override
    public void onItemClick(VKApiTitle place) {
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("extra.id", place.id).putExtra("extra.title", place.title));
        activity.finish();
    }
}
