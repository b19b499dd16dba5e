package app.newsfeed;

import com.vk.sdk.api.model.VKApiCatalog;

/** What the apps catalog's rows report to their screen. */
public interface CatalogView {

    /** An app was tapped. */
    void onAppClick(VKApiCatalog item);
}
