/*
 * Lists saved links, loaded in pages of 30, and opens a link or runs an action on it when tapped.
 * Main and more replies pass through showResult, where a VKApiAttachments result becomes a link
 * array before it reaches super.showResult. The article-action request is tracked in
 * pendingArticleRequest, and the URL it returns updates that row through onLinkSaved.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiArticle;
import com.vk.sdk.api.model.VKApiAttachments;
import com.vk.sdk.api.model.VKArticleArray;

import net.ApiRequest;

import api.ApiRequests;
import api.IntentFactory;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.LinkClickListener;
import app.newsfeed.LinksAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinksFragment extends RecyclerListFragment<VKArticleArray> implements LinkClickListener {

    /**
     * Tag of the latest article-action request; each new action replaces it.
     */
    private String pendingArticleRequest;

    public static LinksFragment newInstance() {
        LinksFragment f = new LinksFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    @Override
    protected boolean shouldShowContentOnEmpty() {
        return true;
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
        LinksAdapter a = (LinksAdapter) adapter;
        a.addItems((List<VKApiArticle>) data);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_no_links);
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new LinksAdapter(getActivity(), this, true, true, true);
    }

    @Override
    protected void onEmptyLoaded() {
        onPlaybackStopped();
    }

    @Override
    protected void onDataLoaded(Object data) {
        LinksAdapter a = (LinksAdapter) adapter;
        a.setItems((List<VKApiArticle>) data);
    }

    @Override
    protected List<VKApiArticle> getItems2() {
        // No cached items, so content comes only from requests.
        return null;
    }

    @Override
    protected ArrayList<VKApiArticle> convertData(VKArticleArray array) {
        if (array == null) {
            return null;
        }

        ArrayList<VKApiArticle> articles = new ArrayList<>();
        // Copies the articles into a new list.
        articles.addAll(array);
        return articles;
    }

    @Override
    public String getMainRequestTag(boolean withCache) {
        // start with zero offset
        return ApiRequests.getLinks(0, 30, commandReceiver);
    }

    @Override
    public String getMoreRequestTag() {
        // The offset is the current row count: after a first page of 30 rows, the next request
        // starts at 30.
        return ApiRequests.getLinks(adapter.getItemCount(), 30, commandReceiver);
    }

    @Override
    public void showResult(String requestTag, Object result) {
        if (StringUtils.areEqual(pendingArticleRequest, requestTag)) {
            hideProgressDialog();
            String url = (String) result;
            onLinkSaved(url);
        } else {
            // Only main and more replies are converted; any other tag goes to super.showResult
            // unchanged.
            if ((StringUtils.areEqual(mainRequestTag, requestTag) || StringUtils.areEqual(moreRequestTag, requestTag))
                    && result instanceof VKApiAttachments) {
                result = ((VKApiAttachments) result).getAsLinkArray();
            }
            super.showResult(requestTag, result);
        }
    }

    @Override
    public void onArticleClicked(VKApiArticle article) {
        Intent intent = IntentFactory.linkIntent(getActivity(), article.getTitle(), article.url, getStatusColor());
        // linkIntent can return null, and then nothing opens.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onArticleAction(VKApiArticle article) {
        pendingArticleRequest = ApiRequests.articleAction(article.owner_id, article.id, commandReceiver);
    }

    @Override
    public void onRequestFailed(String requestTag, ExceptionWithErrorCode error, ApiRequest<?> r) {
        // Hides the progress dialog on every failure, not only for article actions.
        hideProgressDialog();
        super.onRequestFailed(requestTag, error, r);
    }

    private void onLinkSaved(final String url) {
        // Posted to loadingView, so the adapter change runs on the UI thread.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                LinksAdapter a = (LinksAdapter) adapter;
                a.update(url);

                // totalCount is reset to the row count after the update.
                totalCount = adapter.getItemCount();
                onPlaybackStopped();
            }
        });
    }
}
