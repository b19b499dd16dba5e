package app.newsfeed;

import com.vk.sdk.api.model.VKApiDocument;

/**
 * What a list of documents reports: a document was picked (tapped), or a document was dismissed
 * from the list.
 */
public interface DocumentActionListener {

    void onDocumentSelected(VKApiDocument doc);

    void onDocumentDismissed(VKApiDocument doc);
}
