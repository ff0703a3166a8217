// Stand-in for the SAX RSS reader library's RssItem (see RssReader): one item of a feed.
package nl.matshofman.saxrssreader;

public class RssItem {
    private final String title;
    private final String guid;
    private final String content;

    RssItem(String title, String guid, String content) {
        this.title = title;
        this.guid = guid;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getGuid() {
        return guid;
    }

    public String getContent() {
        return content;
    }
}
