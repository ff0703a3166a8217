// Stand-in for the SAX RSS reader library (nl.matshofman.saxrssreader, not served by a registry):
// reads an RSS 2.0 feed (channel description; each item's title, guid and content, which is
// content:encoded or else description) with the JDK's XML parser.
package nl.matshofman.saxrssreader;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RssReader {
    public static RssFeed read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element channel = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagName("channel").item(0);
            RssFeed feed = new RssFeed(text(channel, "description"));
            NodeList items = channel.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String content = item.getElementsByTagNameNS("*", "encoded").getLength() > 0
                        ? item.getElementsByTagNameNS("*", "encoded").item(0).getTextContent() : text(item, "description");
                feed.getRssItems().add(new RssItem(text(item, "title"), text(item, "guid"), content));
            }
            return feed;
        }
    }

    /** The text of the element's first child of that name, or "". */
    private static String text(Element parent, String name) {
        NodeList found = parent.getElementsByTagName(name);
        return found.getLength() > 0 ? found.item(0).getTextContent() : "";
    }
}
