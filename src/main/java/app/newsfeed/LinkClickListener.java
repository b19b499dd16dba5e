package app.newsfeed;

import com.vk.sdk.api.model.VKApiArticle;

/**
 * What a list of saved links and articles reports: a tap on an article, a tap on its action button,
 * and that the list has been shown to the user.
 */
public interface LinkClickListener {

    void onArticleClicked(VKApiArticle article);

    void onArticleAction(VKApiArticle article);
}
