/*
 * Robolectric tests of the rules the feed tabs depend on: how TwoColumnFragment groups items into
 * rows for each tab type, what RSSHandler takes from RSS items, and what RemoteConfig answers for
 * values that aren't arrays. Configs and feeds are written to a temporary folder and loaded by
 * file URI, so RemoteConfig.load and the fetchers read them the way they read remote ones. Row
 * sizes are counted from the children of linearlayout_twocolumn after its first three.
 */
package com.first.tailgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.first.tailgate.activities.MainActivity;
import com.first.tailgate.fragments.TwoColumnFragment;
import com.first.tailgate.models.MainFeedItem;
import com.first.tailgate.remoteconfig.RemoteConfig;
import com.first.tailgate.utils.RSSHandler;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules the feed tabs rest on: row grouping, RSS parsing, the config's arrays. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    /**
     * Gives each test a fresh folder for its config and feed files, deleted after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        TestApp.finishAll();
    }

    /** Home pairs from the first item; grub, videos and contests put the first alone; an odd one out ends alone. */
    @Test
    public void eachFetcherGroupsEvenAndOddCountsIntoRows() throws Exception {
        MainActivity a = TestApp.start();
        // Waits for the home tab built at startup to show its three rows, so its first fetch has
        // finished before the config is replaced.
        TestApp.waitFor(() -> rowSizes((ViewGroup) a.findViewById(R.id.linearlayout_twocolumn)).size() == 3);
        for (int n = 4; n <= 5; n++) {
            loadFeedsOf(n);
            // Worked case: with 5 items, home pairs from the start (2, 2, 1), while the other tabs
            // give the first item its own row and pair the rest (1, 2, 2). With 4 items the other
            // tabs end with a single tile (1, 2, 1).
            String first = n == 4 ? "[2, 2]" : "[2, 2, 1]", others = n == 4 ? "[1, 2, 1]" : "[1, 2, 2]";
            assertEquals(first, rowsOfNewTab(a, TwoColumnFragment.TYPE_MAIN, n));
            assertEquals(others, rowsOfNewTab(a, TwoColumnFragment.TYPE_GRUB, n));
            assertEquals(others, rowsOfNewTab(a, TwoColumnFragment.TYPE_VIDEOS, n));
            assertEquals(others, rowsOfNewTab(a, TwoColumnFragment.TYPE_CONTESTS, n));
        }
        // A contest that lacks a key is skipped; the one after it still ends alone.
        String contest = "{\"headline\":\"Contest\",\"thumb\":\"\",\"link\":\"l\"}";
        // Three contests, the middle one without thumb or link. Only the two complete ones become
        // tiles, each in its own row, hence n = 2 below.
        assertTrue(RemoteConfig.getInstance().load(write("contests.json", "{\"contests\":[" + contest + ",{\"headline\":\"No thumb\"}," + contest + "]}")));
        assertEquals("[1, 1]", rowsOfNewTab(a, TwoColumnFragment.TYPE_CONTESTS, 2));
    }

    @Test
    public void rssHandlerReadsItemsWithAndWithoutOptionalElements() throws Exception {
        String rss = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>The feed</title><link>http://x/</link>"
                + "<item><title>Salt &amp; pepper wings</title><link>http://x/wings</link><description>\n  Hot and crisp\n</description>"
                + "<content:encoded><![CDATA[<p>Toss &amp; bake</p>]]></content:encoded>"
                + "<media:content url=\"http://x/big.png\"/><media:thumbnail url=\"http://x/small.png\"/></item>"
                + "<item><title>Plain item</title></item></channel></rss>";
        RSSHandler handler = new RSSHandler();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(rss)));

        // The argument caps the count: 20 returns both parsed items, and 1 returns only the first.
        List<MainFeedItem> items = handler.getDataArray(20);
        assertEquals(2, items.size());
        MainFeedItem full = items.get(0), plain = items.get(1);
        // The title's &amp; is decoded, the description loses its surrounding newlines and spaces,
        // and the CDATA content keeps its &amp; as written. Image and thumbnail come from the url
        // attributes of the media elements.
        assertEquals(Arrays.asList("Salt & pepper wings", "http://x/wings", "Hot and crisp", "<p>Toss &amp; bake</p>", "http://x/big.png", "http://x/small.png"),
                Arrays.asList(full.title, full.link, full.description, full.content, full.imageLink, full.thumbnailLink));
        // Elements missing from an item leave its fields null, not empty.
        assertEquals(Arrays.asList("Plain item", null, null, null, null, null),
                Arrays.asList(plain.title, plain.link, plain.description, plain.content, plain.imageLink, plain.thumbnailLink));
        assertEquals(1, handler.getDataArray(1).size());
    }

    @Test
    public void remoteConfigAnswersNullForAValueThatIsNotAJsonArray() throws Exception {
        RemoteConfig config = RemoteConfig.getInstance();
        // contests is a text, featured_items is missing.
        assertTrue(config.load(write("config.json", "{\"contests\": \"closed\"}")));
        // Text where an array is expected and a missing key both come back as null.
        assertNull(config.getContests());
        assertNull(config.getFeaturedItems());
    }

    /** Loads a config whose feeds and contests hold n items each. */
    private void loadFeedsOf(int n) throws Exception {
        // Builds n title-only RSS items, n clips each with headline, summary, thumb, graphic and
        // one uri entry, and n contests with headline, thumb and link.
        StringBuilder rss = new StringBuilder(), clips = new StringBuilder(), contests = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String comma = i == 0 ? "" : ",";
            rss.append("<item><title>Item ").append(i).append("</title></item>");
            clips.append(comma).append("{\"headline\":\"Clip ").append(i)
                    .append("\",\"summary\":\"\",\"thumb\":\"\",\"graphic\":\"\",\"uri\":[{\"url\":\"v\"}]}");
            contests.append(comma).append("{\"headline\":\"Contest ").append(i).append("\",\"thumb\":\"\",\"link\":\"l\"}");
        }
        // The file names carry n because TemporaryFolder.newFile fails on a name that already
        // exists, and the loop calls this twice in one folder.
        String feed = write("feed" + n + ".rss", "<rss><channel>" + rss + "</channel></rss>");
        String videos = write("videos" + n + ".json", "{\"clips\":[" + clips + "]}");
        // The news and grub tabs share one feed file, so both see the same n items; featured_items
        // is an empty array.
        assertTrue(RemoteConfig.getInstance().load(write("config" + n + ".json", "{\"news_feed_url\":\"" + feed
                + "\",\"grub_feed_url\":\"" + feed + "\",\"video_feed_url\":\"" + videos + "\",\"featured_items\":[],\"contests\":[" + contests + "]}")));
    }

    /** Shows a new feed tab of the type over the current one and answers the sizes of its rows once all n items came. */
    private static String rowsOfNewTab(MainActivity a, int type, int n) {
        TwoColumnFragment tab = TwoColumnFragment.newInstance(type);
        // Pushes the tab onto the back stack over the current screen.
        a.swapInFragment(tab, true);
        TestApp.idle();
        ViewGroup list = (ViewGroup) tab.getView().findViewById(R.id.linearlayout_twocolumn);
        // Counts tiles across rows, so the wait ends only once all n items are laid out.
        TestApp.waitFor(() -> rowSizes(list).stream().mapToInt(Integer::intValue).sum() == n);
        // Popping returns to the home tab, so each call starts from the same screen. The list
        // object is still held, so its rows can be read after the pop.
        a.getSupportFragmentManager().popBackStack();
        TestApp.idle();
        return rowSizes(list).toString();
    }

    /** The number of tiles in each row below the header, pager and indicator. */
    private static List<Integer> rowSizes(ViewGroup list) {
        List<Integer> sizes = new ArrayList<>();
        // Starts at child 3 to skip the header, pager and indicator. A null list yields no sizes,
        // which lets waitFor poll before the view exists.
        for (int i = 3; list != null && i < list.getChildCount(); i++)
            sizes.add(((ViewGroup) list.getChildAt(i)).getChildCount());
        return sizes;
    }

    private String write(String name, String text) throws Exception {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        // Returns a file URI, which SystemUtils.readJSONFeedString opens through java.net.URL just
        // like an http address.
        return file.toURI().toString();
    }
}
