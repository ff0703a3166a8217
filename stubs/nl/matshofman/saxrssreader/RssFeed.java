// Stand-in for the SAX RSS reader library's RssFeed (see RssReader): a channel's description and items.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    private final String description;
    private final ArrayList<RssItem> items = new ArrayList<>();

    RssFeed(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<RssItem> getRssItems() {
        return items;
    }
}
