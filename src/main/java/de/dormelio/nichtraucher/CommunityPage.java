/*
 * Configures the inherited community feed to show the user's own feed rather than the main feed.
 */
package de.dormelio.nichtraucher;

public class CommunityPage extends CommunityFragment {

    public CommunityPage() {
        logTag = "OwnPage";
        communityAction= "android.intent.action.OwnPage";
        layoutId = R.layout.community_page;

        isOwnFeed = true;
        isMainFeed = false;
    }

}
