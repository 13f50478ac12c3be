package jp.quatedor.ticket.activity.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ixvabex.bootstrap.utils.link.MutableLinkMovementMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.ArtistTopActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.home.mylist.MyListFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity2;
import jp.quatedor.ticket.model.Feed;
import standin.server.StandInServer;
import standin.server.State;

/**
 * The news tab: banners from the saved app_banners and the feed by pages; each banner and
 * feed link opens its screen or the browser. And the artist page, the same list for one
 * artist, opened from a row of Home's my list.
 */
@RunWith(RobolectricTestRunner.class)
public class TopTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.loggedInForHome("uuid-0001", "T0001");
    }

    @Test
    public void newsTabShowsBannersAndTheFeedPageByPage() {
        HomeActivity home = homeLoaded();
        home.findViewById(R.id.btnInfo).performClick();

        TopFragment top = topFragment(home);
        // Two banners are the user's (403 belongs to an artist the user has no ticket for).
        assertEquals(2, bannerPager(top).getAdapter().getCount());
        // Ten items a page: the first page (offset 0) says there is more, the second (offset 10) ends it.
        assertTrue(TestSupport.waitUntil(() -> feeds(top).size() == 10));
        // The user scrolls to the end of the list: the next page comes.
        ListView list = top.getListView();
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        assertTrue(TestSupport.waitUntil(() -> feeds(top).size() == 12));
        List<String> offsets = new ArrayList<>();
        for (State.Recorded page : server.state().requests("/api/feed")) {
            assertEquals("10", page.params.get("limit"));
            offsets.add(page.params.get("offset"));
        }
        assertEquals(List.of("0", "10"), offsets);
        assertEquals("501", feeds(top).get(0).getItemId());
    }

    @Test
    public void bannersOpenTheirPageOrTheBrowser() {
        HomeActivity home = homeLoaded();
        home.findViewById(R.id.btnInfo).performClick();
        ViewPager pager = bannerPager(topFragment(home));

        // Banner 401 is an in-app page.
        page(pager, 0).performClick();
        Intent web = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DefaultWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:18765/pages/banner/401.php", web.getStringExtra("ARG_URL"));

        // Banner 402 carries _nb_=1: the browser, after the user confirms.
        page(pager, 1).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18765/pages/banner/402.php?langtype=en", browser.getDataString());
    }

    @Test
    public void aFeedLinkOpensTheInAppPage() throws Exception {
        HomeActivity home = homeLoaded();
        home.findViewById(R.id.btnInfo).performClick();
        TopFragment top = topFragment(home);
        assertTrue(TestSupport.waitUntil(() -> feeds(top).size() >= 10));

        ListView list = top.getListView();
        View cell = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        tapLink(firstText(cell), "http://localhost:18765/pages/feed/501.php");

        Intent web = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DefaultWebActivity2.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:18765/pages/feed/501.php", web.getStringExtra("ARG_URL"));
    }

    @Test
    public void myListOpensTheArtistPageWithTheArtistsNewsAndProfile() {
        HomeActivity home = homeLoaded();
        home.findViewById(R.id.nav_bar_Image_button).performClick();
        assertTrue(TestSupport.withText(home.findViewById(R.id.layoutMenuApp), home.getString(R.string.title_my_list)).performClick());
        assertEquals("マイリスト", ((TextView) home.findViewById(R.id.nav_bar_title)).getText().toString());

        // The page lists the artists of the user's contents, by their kana.
        ListView list = myList(home).getListView();
        int first = list.getHeaderViewsCount();
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getCount() == first + 2 + list.getFooterViewsCount()));
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("クアテドール・バンド", ((TextView) row.findViewById(R.id.mylist_title)).getText().toString());
        View second = list.getAdapter().getView(first + 1, null, list);
        assertEquals("ミラー・シンガーズ", ((TextView) second.findViewById(R.id.mylist_title)).getText().toString());
        row.performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ArtistTopActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra(ArtistTopActivity.ARG_ARTISTID));
        ActivityController<ArtistTopActivity> artistScreen = Robolectric.buildActivity(ArtistTopActivity.class, intent).setup();
        ArtistTopActivity artist = artistScreen.get();

        assertEquals("クアテドール・バンド", ((TextView) artist.findViewById(R.id.nav_bar_title)).getText().toString());
        TopFragment top = topFragment(artist);
        assertTrue(TestSupport.waitUntil(() -> feeds(top).size() == 6));
        assertEquals("101", server.state().lastRequest("/api/feed").params.get("artist_id"));
        assertEquals(1, bannerPager(top).getAdapter().getCount());

        // Turned, every feed the screen asks for is still the artist's.
        int asked = server.state().requests("/api/feed").size();
        artistScreen.recreate();
        assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/feed").size() > asked));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (State.Recorded feed : server.state().requests("/api/feed").subList(asked, server.state().requests("/api/feed").size())) {
            assertEquals("101", feed.params.get("artist_id"));
        }
        artist = artistScreen.get();
        assertEquals(1, artist.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TopFragment).count());

        artist.findViewById(R.id.nav_bar_Image_button).performClick();
        Intent profile = shadowOf(artist).getNextStartedActivityForResult().intent;
        assertEquals(DefaultWebActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("http://localhost:18765/pages/artist/101.php", profile.getStringExtra("ARG_URL"));

        // An artist that the contents no longer hold: the page closes.
        intent.putExtra(ArtistTopActivity.ARG_ARTISTID, "999");
        assertTrue(Robolectric.buildActivity(ArtistTopActivity.class, intent).setup().get().isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Home once its contents load is over (its end switches to the My Tickets tab). */
    private HomeActivity homeLoaded() {
        return TestSupport.homeLoaded(server).get();
    }

    private static TopFragment topFragment(FragmentActivity activity) {
        TopFragment[] found = new TopFragment[1];
        assertTrue(TestSupport.waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof TopFragment && f.getView() != null) {
                    found[0] = (TopFragment) f;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static MyListFragment myList(HomeActivity home) {
        assertTrue(TestSupport.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof MyListFragment));
        return (MyListFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static ViewPager bannerPager(TopFragment top) {
        ViewPager pager = top.getListView().findViewById(R.id.banner_pager);
        assertTrue(TestSupport.waitUntil(() -> pager.getAdapter().getCount() > 0));
        return pager;
    }

    /** The page view of a banner, as the pager's adapter makes it. */
    private static View page(ViewPager pager, int position) {
        return (View) pager.getAdapter().instantiateItem(pager, position);
    }

    /** The feed items the list shows, in order. */
    private static List<Feed> feeds(TopFragment top) {
        List<Feed> feeds = new ArrayList<>();
        if (top.getView() == null) {
            return feeds;
        }
        ListAdapter adapter = top.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Feed) {
                feeds.add((Feed) adapter.getItem(i));
            }
        }
        return feeds;
    }

    private static TextView firstText(View cell) {
        ViewGroup description = cell.findViewById(R.id.cell_feed_description_area);
        return (TextView) description.getChildAt(0);
    }

    /**
     * The user's finger lifted over a link of the text: the link movement method hands that
     * link's URL to its listener. (Robolectric's text layout puts no character under a point, so
     * the hit test is the one step done here by finding the link's span.)
     */
    private static void tapLink(TextView text, String url) throws Exception {
        Spanned spanned = (Spanned) text.getText();
        URLSpan link = null;
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            if (span.getURL().equals(url)) {
                link = span;
            }
        }
        Field listener = MutableLinkMovementMethod.class.getDeclaredField("mOnUrlClickListener");
        listener.setAccessible(true);
        ((MutableLinkMovementMethod.OnUrlClickListener) listener.get(text.getMovementMethod()))
                .onUrlClick(text, Uri.parse(link.getURL()));
    }
}
