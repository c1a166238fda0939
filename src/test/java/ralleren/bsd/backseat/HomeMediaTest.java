/*
 * Robolectric tests that drive the app's home screen through BackseatHost against two programs
 * from stubs/, the back office server and the front seat, which setUp starts afresh for each test.
 * setUp resets the app's static state. The private start helper writes the settings, creates
 * MainActivity and waits for a three-entry media list, and trip() makes the front seat report a
 * pickup. Tests then read the programs' output lines, the shown views and the app's fields, or
 * call callbackResponseReceived with hand-built JSON to check parsing rules without the network.
 * tearDown destroys MainActivity and stops both programs.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.MediaInfo;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;

/** Home media, web links, manual browsing, volume, full screen, heartbeat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HomeMediaTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * activity list and no looper clock carried over.
     */
    private final BackseatHost host = new BackseatHost();
    private BackseatHost.StandIn backOffice, frontSeat;
    private MainActivity main;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so each one is reset to what the tests assume: web
        // links banner on, media not full screen, no trip and no recorded views.
        StaticDeclarations.AllowWebLinksBanner = true;
        StaticDeclarations.PIMShowMediaFullScreen = false;
        StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;
        StaticDeclarations.mediaStatsArrayList = null;
        StaticDeclarations.isMuteVolume = false;
        StaticDeclarations.fragmentInView = "";
        StaticDeclarations.IS_SWIPER_READY = false;
        StaticDeclarations.tripData = null;
        // A new process starts the thumbnail crawler afresh; its task is static, so an earlier test would keep it set.
        java.lang.reflect.Field thumbnailTask = HomeFragment.class.getDeclaredField("addThumbnailUrlToSliderTimerTask");
        // The field is static, so set takes null as the instance; setAccessible lets reflection
        // write it even if it is not public.
        thumbnailTask.setAccessible(true);
        thumbnailTask.set(null, null);
        // Each constructor picks a free local port and waits up to 20 s for the program to print a
        // line containing listening.
        backOffice = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        frontSeat = new BackseatHost.StandIn("stubs/FrontSeat.java");
    }

    private void start(Map<String, String> settings) {
        main = host.start(backOffice.port, frontSeat.port, settings);
        home = main.homeFragment;
        // The tests rely on the back office list yielding three rotation entries; if the list is
        // not loaded within 60 s, the test fails here.
        assertTrue(host.until(() -> home.mediaInfoList.size() == 3, 60000));
    }

    private void trip() {
        // One line on the front seat's standard input; the wait below allows 30 s for the app's
        // trip state to reach PICKEDUP.
        frontSeat.send("trip fare=12.50");
        assertTrue(host.until(() -> main.tripState.equals("PICKEDUP"), 30000));
    }

    /**
     * find returns a shown view or throws IllegalArgumentException, so the catch is the only way
     * this answers false.
     */
    private boolean shown(String id) {
        try {
            return host.find(id) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @After
    public void tearDown() {
        // Only MainActivity is destroyed, so its onDestroy runs; a test that failed before start
        // leaves the list empty and skips this.
        if (!host.activities.isEmpty()) host.activities.get(0).pause().stop().destroy();
        backOffice.stop();
        frontSeat.stop();
    }

    @Test
    public void startOpensHomeWithTripPanelAndConnects() {
        start(new HashMap<>());
        // setUp cleared fragmentInView to "", so the match proves the home fragment set it.
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        assertTrue(shown("flTripDetailPanel"));
        assertTrue(host.until(() -> main.meter_tunnel.isConnectionAlive && !frontSeat.lines("backseat connected").isEmpty(), 30000));
        assertTrue(host.until(() -> StaticDeclarations.IS_SWIPER_READY, 60000));
    }

    @Test
    public void rotationShowsImagesPlaysVideoAndSendsViewStats() {
        start(new HashMap<>());
        // Before the pickup the video is downloaded but not played: the rotation goes on to the next image.
        assertTrue(host.until(() -> !backOffice.lines("media promo.png").isEmpty(), 40000));
        trip();
        // Both waits search the back office output for a line with the text; media 101's line is
        // awaited only after the pickup.
        assertTrue(host.until(() -> !backOffice.lines("imageid=101").isEmpty(), 30000));
        // The video is downloaded into the files folder and played, then the next image follows.
        assertTrue(host.until(() -> home.videoPlayer.isShown() && home.videoPlayer.isPlaying(), 40000));
        // The video file is named clip.mp4 in the app's files folder; a length above zero shows it
        // was written.
        assertTrue(new File(main.getFilesDir(), "clip.mp4").length() > 0);
        assertTrue(host.until(() -> !backOffice.lines("imageid=103").isEmpty(), 10000));
        assertTrue(host.until(() -> !backOffice.lines("imageid=104").isEmpty(), 30000));
        assertTrue(shown("image_view"));
        // A new media list keeps the file of a video it still lists.
        int lists = backOffice.lines("GetBackSeatDeviceMediaLinks").size();
        home.refreshMediaLinks();
        assertTrue(host.until(() -> backOffice.lines("GetBackSeatDeviceMediaLinks").size() > lists, 10000));
        // One more second lets the new list be handled before the file is checked again.
        host.run(1000);
        assertTrue(new File(main.getFilesDir(), "clip.mp4").exists());
    }

    @Test
    public void imageRetriesThenShowsFallbackPicture() throws Exception {
        start(new HashMap<>());
        // Request code 11 is the media list answer; the single entry points at a link the back
        // office logs as media gone.png.
        String list = "{\"MediaObjects\":[{\"ID\":\"9\",\"MediaType\":\"Image\",\"MediaName\":\"gone.png\",\"MediaAppearenceTime\":\"600\",\"Link\":\"http://127.0.0.1:" + backOffice.port + "/media/gone.png\"}]}";
        // The rotation shows it next: 10 retries 2 s apart, then the fallback picture.
        home.callbackResponseReceived(11, new JSONObject(list), 1);
        ImageView image = (ImageView) host.find("image_view");
        // Eleven requests are the first try plus the 10 retries; the picture must then come from
        // the app's R.drawable.ralleren resource.
        assertTrue(host.until(() -> backOffice.lines("media gone.png").size() >= 11 && image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.ralleren, 100000));
        int tries = backOffice.lines("media gone.png").size();
        // Six more seconds exceed the 2 s retry gap, so an unchanged count shows the retries
        // stopped.
        host.run(6000);
        assertEquals(tries, backOffice.lines("media gone.png").size());
    }

    @Test
    public void webLinkOpensFromSliderAndClosesBackToRotation() {
        start(new HashMap<>());
        assertTrue(host.until(() -> !backOffice.lines("media deals.html").isEmpty(), 30000));
        // The extra second lets the slider's data settle before the tap.
        host.run(1000);
        // A tap on the picture brings the slider of links.
        host.tap("image_view");
        assertTrue(shown("horizontal_gridView"));
        // The thumbnails are the pages' og:image, found by the link preview.
        assertTrue(host.until(() -> !backOffice.lines("media thumb_city.png").isEmpty(), 30000));
        // Position 1 of the grid; the host clicks the child view at that index with its item id.
        host.tap("horizontal_gridView", 1);
        assertTrue(shown("webView"));
        assertTrue(shadowOf(home.webView).getLastLoadedUrl().endsWith("/media/deals.html"));
        assertTrue(host.until(() -> shown("iv_close_WebSite"), 10000));
        host.tap("iv_close_WebSite");
        host.run(500);
        assertFalse(shown("webView"));
        // After closing, either the image or the video player shows, whichever the rotation is on.
        assertTrue(shown("image_view") || shown("video_player"));
    }

    @Test
    public void manualBrowsingAndVolume() {
        start(new HashMap<>());
        trip();
        // A media id enters mediaStatsArrayList once its view is recorded, here image 101 after
        // the pickup.
        assertTrue(host.until(() -> StaticDeclarations.mediaStatsArrayList != null && StaticDeclarations.mediaStatsArrayList.contains("101"), 30000));
        host.tap("image_view");
        assertTrue(shown("btnForward") && shown("btnBackward"));
        host.tap("btnForward");
        assertTrue(host.until(() -> !backOffice.lines("imageid=104").isEmpty(), 10000));
        // Ten seconds after the last manual step the rotation goes on by itself.
        assertTrue(host.until(() -> !shown("btnForward"), 20000));

        // The speaker icon may take up to 60 s to appear.
        assertTrue(host.until(() -> shown("ivSpeaker"), 60000));
        host.tap("ivSpeaker");
        assertTrue(shown("verticalSeekBarWrapper"));
        AudioManager audio = StaticDeclarations.audioManager;
        SeekBar bar = (SeekBar) host.find("seekBarVolume");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        // setProgress is called directly, not through host.set, so the listener sees fromUser
        // false; the stream volume must still follow.
        bar.setProgress(3);
        assertFalse(StaticDeclarations.isMuteVolume);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Progress 0 must turn mute on and set the stream to 0.
        bar.setProgress(0);
        assertTrue(StaticDeclarations.isMuteVolume);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bar hides again 5 s after it was shown.
        assertTrue(host.until(() -> !shown("verticalSeekBarWrapper"), 10000));
    }

    @Test
    public void fullScreenAndFareSummaryToggle() {
        Map<String, String> settings = new HashMap<>();
        // The setting is written as a string into the preferences, while setUp left the static at
        // false, so full screen comes from the settings alone.
        settings.put("PIMShowMediaFullScreen", "true");
        start(settings);
        trip();
        assertTrue(host.until(() -> !shown("flTripDetailPanel") && shown("ivFareSummary"), 20000));
        // The fare summary icon brings the trip panel back, and ivMaxDisplay hides it again, each
        // within 5 s.
        host.tap("ivFareSummary");
        assertTrue(host.until(() -> shown("flTripDetailPanel") && shown("ivMaxDisplay"), 5000));
        host.tap("ivMaxDisplay");
        assertTrue(host.until(() -> !shown("flTripDetailPanel") && shown("ivFareSummary"), 5000));
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
    }

    @Test
    public void heartbeatSavesDriverFromBackOffice() {
        start(new HashMap<>());
        // The driver's name and picture reach the saved heartbeat info only from the back office's
        // answer.
        assertTrue(host.until(() -> "Maria Lopez".equals(AppSharedPreferences.getHeartBeatInfo(main).getDriverName()), 30000));
        assertTrue(AppSharedPreferences.getHeartBeatInfo(main).getDriverPicture().endsWith("/media/driver.png"));
    }

    // ---- rules ----

    private static String item(String id, String type, String time) {
        return "{\"ID\":\"" + id + "\",\"MediaType\":\"" + type + "\",\"MediaName\":\"m" + id + "\",\"Link\":\"http://127.0.0.1/m" + id + "\",\"MediaAppearenceTime\":\"" + time + "\"}";
    }

    @Test
    public void mediaListParsingRules() throws Exception {
        start(new HashMap<>());
        // Seven entries: five full ones with times 5, 7, 0, -2 and x, one with only ID and Link,
        // and one with only MediaType.
        String list = "{\"MediaObjects\":[" + item("1", "Image", "5") + "," + item("2", "Web", "7") + "," + item("3", "Video", "0") + ","
                + item("4", "Image", "-2") + "," + item("5", "Image", "x") + ",{\"ID\":\"6\",\"Link\":\"l\"},{\"MediaType\":\"Image\"}]}";
        // Banner on: web links leave the rotation for the slider; bad entries are dropped or defaulted.
        home.callbackResponseReceived(11, new JSONObject(list), 1);
        ArrayList<MediaInfo> media = home.mediaInfoList;
        // Four remain; the first keeps its 5 s, the two in the middle get 10 s, and the last,
        // which had only a type, gets an empty ID and Link.
        assertEquals(4, media.size());
        assertEquals("1", media.get(0).getId());
        assertEquals(5, media.get(0).getMediaAppearanceTime());
        assertEquals(10, media.get(1).getMediaAppearanceTime());
        assertEquals(10, media.get(2).getMediaAppearanceTime());
        assertEquals("", media.get(3).getId());
        assertEquals("", media.get(3).getLink());
        // An empty answer or a failed one keeps the list.
        home.callbackResponseReceived(11, new JSONObject("{\"MediaObjects\":[]}"), 1);
        home.callbackResponseReceived(11, null, 0);
        assertEquals(4, home.mediaInfoList.size());
        // Banner off: web links stay in the rotation.
        StaticDeclarations.AllowWebLinksBanner = false;
        home.callbackResponseReceived(11, new JSONObject(list), 1);
        // With the banner off the list holds five, and the Web entry sits right after the first
        // image.
        assertEquals(5, home.mediaInfoList.size());
        assertEquals("Web", home.mediaInfoList.get(1).getMediaType());
    }

    @Test
    public void paymentIconNamesRules() throws Exception {
        start(new HashMap<>());
        String icons = "{\"PaymentIcons\":[{\"ID\":\"1\",\"MediaType\":\"Image\",\"MediaName\":\"Visa.png\",\"Link\":\"a\"},"
                + "{\"ID\":\"2\",\"MediaType\":\"image\",\"MediaName\":\"Master.Card.png\",\"Link\":\"b\"},"
                + "{\"ID\":\"3\",\"MediaType\":\"Image\",\"MediaName\":\"Amex\",\"Link\":\"c\"}]}";
        // Cleared first, so the count reflects only this answer to request code 33.
        home.paymentIconInfoList.clear();
        home.callbackResponseReceived(33, new JSONObject(icons), 1);
        assertEquals(3, home.paymentIconInfoList.size());
        // The icon name is the media name up to its first dot: Master.Card.png gives Master, and
        // Amex, with no dot, stays whole; a lowercase image type is accepted too.
        assertEquals("Visa", home.paymentIconInfoList.get(0).getIconName());
        assertEquals("Master", home.paymentIconInfoList.get(1).getIconName());
        assertEquals("Amex", home.paymentIconInfoList.get(2).getIconName());
        // The same answer again (here under "MediaObjects") replaces the icons in place.
        home.callbackResponseReceived(33, new JSONObject(icons.replace("PaymentIcons", "MediaObjects")), 1);
        assertEquals(3, home.paymentIconInfoList.size());
    }

    @Test
    public void viewStatsAreRecordedOnceAndOnlyWhenAccepted() throws Exception {
        start(new HashMap<>());
        trip();
        assertTrue(host.until(() -> StaticDeclarations.mediaStatsArrayList != null && StaticDeclarations.mediaStatsArrayList.contains("101"), 30000));
        // Showing the same image again by hand sends no second view.
        host.tap("image_view");
        host.tap("btnBackward");
        host.run(3000);
        // Going back shows image 101 again, yet the back office still has exactly one view line
        // for it.
        assertEquals(1, backOffice.lines("imageid=101").size());
        // A refused view is not recorded; the record never outgrows the media list.
        home.mediaIDTobeSent = "104";
        home.callbackResponseReceived(34, new JSONObject("{\"ResponseCode\":\"0\"}"), 1);
        host.run(200);
        assertFalse(StaticDeclarations.mediaStatsArrayList.contains("104"));
        // With 101 and these six, seven views are accepted in all, yet only five stay recorded.
        for (String id : new String[]{"104", "105", "106", "107", "108", "109"}) {
            home.mediaIDTobeSent = id;
            home.callbackResponseReceived(34, new JSONObject("{\"ResponseCode\":\"1\"}"), 1);
        }
        host.run(200);
        assertEquals(5, StaticDeclarations.mediaStatsArrayList.size());
    }
}
