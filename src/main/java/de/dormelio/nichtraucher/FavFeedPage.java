/*
 * Sets the fields of the shared community fragment so that it shows the favourites feed instead of
 * the main feed.
 */
package de.dormelio.nichtraucher;

public class FavFeedPage extends CommunityFragment {

    public FavFeedPage() {

        logTag = "FavFeedPage";
        communityAction = "android.intent.action.FavFeedPage";
        layoutId = R.layout.community_page;
        userId = "0";
        isFavFeed = true;
        isMainFeed = false;
    }
}
