/*
 * Runs the home-screen media display: a server reply to request 11 fills mediaInfoList with
 * images, videos and web pages and, when web-link banners are allowed, moves web items into a
 * bottom strip whose thumbnails come from a link-preview crawler. A self-reposting runnable on
 * imageSliderHandler walks mediaCounter through the list. It shows images through Glide with
 * retries, downloads each video into the app files directory with an AsyncTask before playing it,
 * and opens web pages in a WebView that can pause the rotation for a set time. Delayed work such
 * as hiding controls, resuming the rotation or ending a video runs on java.util.Timer tasks that
 * hop back to the UI thread. During a picked-up trip, images and videos that reach the screen are
 * reported with request 34, skipping ids already confirmed. onResume registers with the service
 * messenger and restarts the rotation, onStop stops it and unregisters, and onDestroy cancels each
 * of the timer tasks.
 */
package ralleren.bsd.backseat.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.adapters.CustomAdapter;
import ralleren.bsd.backseat.classes.BottomMediaSlider;
import ralleren.bsd.backseat.classes.MediaInfo;
import ralleren.bsd.backseat.classes.PaymentIcons;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the HTTP callback for requests 11, 33 and 34, and as the click listener for every button
 * wired in initializeUXVariables.
 */
public class HomeFragment extends Fragment implements CallbackResponseListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Compared with StaticDeclarations.fragmentInView in onResume, so the resume work runs only
     * while this screen is the one recorded as in view; it is also passed to showFragment to bring
     * this screen back.
     */
    public static String TAG = "Home Screen";
    /**
     * The two view buttons: ivMaxDisplay asks the activity for this media screen and ivFareSummary
     * for the trip detail screen; onResume clicks one of them itself after pickup.
     */
    public ImageView ivMaxDisplay, ivFareSummary;
    /**
     * Checked by the rotation runnable on every step; while false the runnable neither shows media
     * nor reposts itself, so the rotation stays stopped until startMediaSlider is called again. It
     * also gates video start in onPostExecute.
     */
    public boolean isHomeScreenActive = true;
    @SuppressWarnings("FieldCanBeLocal")
    public VideoView videoPlayer;
    public WebView webView;
    /**
     * Id of the latest view-count request, read back when a request-34 reply arrives so the id can
     * be recorded as confirmed.
     */
    public String mediaIDTobeSent = "";
    /**
     * Main rotation list, indexed by mediaCounter and rebuilt from each non-empty request-11
     * reply.
     */
    public ArrayList<MediaInfo> mediaInfoList = new ArrayList<>();
    /**
     * Web items kept apart for the bottom strip when AllowWebLinksBanner is set; its indexes line
     * up with slidingMediaList.
     */
    private final ArrayList<MediaInfo> bottomMediaSliderList = new ArrayList<>();
    private HorizontalScrollView horizontalScrollView;
    private GridView webViewGrid;
    /**
     * Image icons parsed from the request-33 reply; entries are replaced by index when the list
     * already has the reply's length, and appended otherwise.
     */
    public ArrayList<PaymentIcons> paymentIconInfoList = new ArrayList<>();
    private ImageView imgSlider, btnBackward, btnForward, ivSpeaker, iv_close_WebSite, btnToggleSlider;
    private VerticalSeekBarWrapper verticalSeekBarWrapper;
    private VerticalSeekBar seekBarVolume;
    private final int notificationID = 1;
    /**
     * isWebWorking is true while a web page holds the screen and makes startMediaSlider stop the
     * video instead of resuming; isAutoImageSlider is false while the user steps through images by
     * hand; isHomeSettingApplied makes the trip-state layout in onResume apply once per start;
     * isWebPageShowing keeps onResume from restarting at item 0.
     */
    private boolean isAutoImageSlider = true, isVideoPlaying, isWebWorking, isHomeSettingApplied, isAutoFullScreen, isWebPageShowing;
    /**
     * mediaCounter is the index the rotation shows next; counterDelay and videoPlayTime are in
     * seconds; mediaCounterBeforeWebSiteLoading keeps mediaCounter from when a page was loaded so
     * the rotation can return to it; mediaListCount is the item count of the last non-empty
     * request-11 reply, web items included.
     */
    private int mediaListCount, videoCurrentPosition = 0, mediaCounter = 0, mediaCounterBeforeWebSiteLoading = 0, counterDelay = 10, videoPlayTime = 0;
    private String mediaType = "", videoLink = "";
    /**
     * The handler is created in onResume. The runnable is built once and reused, so the
     * removeCallbacks calls elsewhere match the copy that is pending.
     */
    private Handler imageSliderHandler;
    private Runnable imageSliderRunnable;
    /**
     * These task fields are static and so shared by every instance of this fragment, while each
     * instance owns the Timer objects below. Before scheduling a task of a given kind, the code
     * cancels the previous one.
     */
    private static TimerTask autoImageSliderTimerTask, startMediaSliderTimerTask, hideSeekBarVolumeTimerTask, videoPlayTimerTask, showMaxMinIconTimerTask, showCrossButtonOnWebsiteTimerTask, hideBottomSliderTimerTask, addThumbnailUrlToSliderTimerTask;
    private final Timer autoImageSliderTimer = new Timer(), startMediaSliderTimer = new Timer(), hideSeekBarVolumeTimer = new Timer(), videoPlayTimer = new Timer(), showMaxMinIconTimer = new Timer(), showCrossButtonOnWebsiteTimer = new Timer(), hideBottomSliderTimer = new Timer(), addThumbnailUrlToSliderTimer = new Timer();
    /**
     * Notification showing video download progress under notificationID; it is cancelled in
     * onStop.
     */
    private NotificationManager downloadingNotifyManager;
    private NotificationCompat.Builder notifyBuild;
    /**
     * Link-preview crawler used by loadThumbNails; it is cancelled in onDestroy.
     */
    private TextCrawler textCrawler;
    /**
     * Entries shown in the bottom strip, one per bottom-list item at the same index. Each holds
     * the page URL, plus a thumbnail URL once loadThumbNails has found one.
     */
    private final ArrayList<BottomMediaSlider> slidingMediaList = new ArrayList<>();
    /**
     * Index of the next strip entry whose thumbnail is fetched; shouldMoveNext is false while a
     * preview is in flight, so previews run one at a time.
     */
    private int bottomSliderCounter = 0;
    private boolean shouldMoveNext = true;
    /**
     * Set once a view mode has been picked through ivMaxDisplay or ivFareSummary, by the user or
     * by onResume; while it is set, onResume does not pop up the bottom strip.
     */
    public boolean isMaxMinClicked = false;
    /**
     * Debounces touches on the video: it is set on the first touch and cleared 100 ms later, so a
     * burst of touch events toggles the strip once.
     */
    private boolean isVideoBeingTouched = false;
    /**
     * File for the current video, set by DownloadAndPlayVideo before downloading and read in its
     * onPostExecute; it is null after a file name that would leave the files directory.
     */
    private File videoFile;

    /**
     * Only inflates fragment_home; the view lookups happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * A failure during view setup is logged and shown as a toast rather than propagated.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            initializeUXVariables(view);

        } catch (Exception e) {
            String err = "[Exception in HomeFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Binds the views, sets this fragment as their click listener and adds the video touch
     * handling. When the fragment is not attached to an activity, it only logs and shows a toast.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initializeUXVariables(View view) {
        if (getActivity() != null) {
            try {
                imgSlider = view.findViewById(R.id.image_view);
                ivSpeaker = view.findViewById(R.id.ivSpeaker);
                webView = view.findViewById(R.id.webView);
                iv_close_WebSite = view.findViewById(R.id.iv_close_WebSite);
                webViewGrid = view.findViewById(R.id.horizontal_gridView);
                horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
                videoPlayer = view.findViewById(R.id.video_player);
                verticalSeekBarWrapper = view.findViewById(R.id.verticalSeekBarWrapper);
                seekBarVolume = view.findViewById(R.id.seekBarVolume);
                btnBackward = view.findViewById(R.id.btnBackward);
                btnForward = view.findViewById(R.id.btnForward);
                ivMaxDisplay = view.findViewById(R.id.ivMaxDisplay);
                ivFareSummary = view.findViewById(R.id.ivFareSummary);
                btnToggleSlider = view.findViewById(R.id.btnToggleSlider);

                // A new crawler is made on each view creation, and loadThumbNails uses whichever
                // instance is current.
                textCrawler = new TextCrawler();

                // If a media list arrived before the view existed, the strip is shown right away.
                if (!bottomMediaSliderList.isEmpty())
                    mediaBottomSlider();

                ivSpeaker.setOnClickListener(this);
                imgSlider.setOnClickListener(this);
                ivMaxDisplay.setOnClickListener(this);
                ivFareSummary.setOnClickListener(this);
                iv_close_WebSite.setOnClickListener(this);
                btnBackward.setOnClickListener(this);
                btnForward.setOnClickListener(this);
                ivMaxDisplay.setOnClickListener(this);
                btnToggleSlider.setOnClickListener(this);

                // Touching the video toggles the bottom strip and closes the language dialog;
                // returning true consumes the touch event.
                videoPlayer.setOnTouchListener((v, motionEvent) -> {
                    if (!isVideoBeingTouched) {
                        if (!bottomMediaSliderList.isEmpty()) {
                            isVideoBeingTouched = true;
                            mediaBottomSlider();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                            // Clearing the flag after 100 ms lets the next separate touch through.
                            videoPlayerHandler.postDelayed(() -> isVideoBeingTouched = false, 100);

                        }
                    }
                    return true;
                });

                videoPlayer.setOnClickListener(v -> {
                    if (!bottomMediaSliderList.isEmpty())
                        mediaBottomSlider();
                });

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        }else{
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:initializeUXVariables\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:initializeUXVariables", Toast.LENGTH_LONG);
        }
    }

    /**
     * Toggles the bottom strip of web links. When the strip is hidden it is rebuilt, shown, and
     * hidden again after 5 seconds; when it is visible it is hidden and the toggle button shown;
     * with no links or banners off, both are hidden. The speaker icon is repositioned after each
     * change, and all work runs on the UI thread.
     */
    private void mediaBottomSlider() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                try {
                    if (!bottomMediaSliderList.isEmpty() && StaticDeclarations.AllowWebLinksBanner) {
                        if (horizontalScrollView.getVisibility() == View.GONE) {
                            horizontalScrollView.setVisibility(View.VISIBLE);
                            btnToggleSlider.setVisibility(View.GONE);

                            // Rebuilds the strip entries from the bottom list. The check runs on
                            // each pass: while both lists have the same size, the entry at that
                            // index is replaced and keeps the thumbnail found earlier; otherwise a
                            // new entry is appended.
                            for (int i = 0; i < bottomMediaSliderList.size(); i++) {
                                BottomMediaSlider bottomMediaSlider = new BottomMediaSlider();
                                bottomMediaSlider.setWebUrl(bottomMediaSliderList.get(i).getLink());

                                if (slidingMediaList.size() == bottomMediaSliderList.size()) {
                                    bottomMediaSlider.setThumbnailUrl(slidingMediaList.get(i).getThumbnailUrl());
                                    slidingMediaList.set(i, bottomMediaSlider);
                                } else
                                    slidingMediaList.add(bottomMediaSlider);
                            }

                            // gridViewSetting below sets the column count again, to the full list
                            // size.
                            int numColumns = slidingMediaList.size() - 1;
                            webViewGrid.setNumColumns(numColumns);

                            gridViewSetting(webViewGrid);
                            setSpeakerButtonPosition();

                            CustomAdapter adapter = new CustomAdapter(getActivity(), slidingMediaList);
                            webViewGrid.setAdapter(adapter);
                            // Tapping a strip entry opens its page as a strip request, so the
                            // rotation pauses for that link's appearance time.
                            webViewGrid.setOnItemClickListener((adapterView, view, position, id) -> {
                                isWebWorking = true;
                                handleWebView(slidingMediaList.get(position).getWebUrl(), true);
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            });

                            // Each show restarts the 5-second hide delay, so an older hide task
                            // cannot fire early.
                            if (hideBottomSliderTimerTask != null) {
                                hideBottomSliderTimerTask.cancel();
                                hideBottomSliderTimerTask = null;
                                hideBottomSliderTimer.purge();
                            }
                            hideBottomSliderTimerTask = new TimerTask() {

                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        // Timer tasks run on the timer's own thread, so the view
                                        // changes are posted to the UI thread.
                                        getActivity().runOnUiThread(() -> {
                                            try {
                                                horizontalScrollView.setVisibility(View.GONE);
                                                btnToggleSlider.setVisibility(View.VISIBLE);
                                                setSpeakerButtonPosition();
                                            } catch (Exception e) {
                                                String err = "[Exception in HomeFragment:mediaBottomSlider] \n[" + e.getLocalizedMessage() + "]";
                                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                            }
                                        });
                                    }
                                }
                            };

                            hideBottomSliderTimer.schedule(hideBottomSliderTimerTask, 5000);

                        } else {
                            // The strip was already visible, so this call works as a toggle and
                            // hides it.
                            horizontalScrollView.setVisibility(View.GONE);
                            btnToggleSlider.setVisibility(View.VISIBLE);
                            setSpeakerButtonPosition();
                        }
                    } else {
                        // With no links, or with banners disabled, neither the strip nor its
                        // toggle button is offered.
                        horizontalScrollView.setVisibility(View.GONE);
                        btnToggleSlider.setVisibility(View.GONE);
                        setSpeakerButtonPosition();
                    }
                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:mediaBottomSlider] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                }
            });
    }

    /**
     * Keeps the speaker icon just above whichever bottom control is visible: the strip, else the
     * toggle button, else the bottom of the parent. The first two branches start from new layout
     * params, which drops earlier rules; the last adds ALIGN_PARENT_BOTTOM to the current params.
     */
    private void setSpeakerButtonPosition() {
        try {
            if (horizontalScrollView.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, R.id.horizontalScrollView);
                ivSpeaker.setLayoutParams(params);
            } else if (btnToggleSlider.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, R.id.btnToggleSlider);
                ivSpeaker.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivSpeaker.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ivSpeaker.setLayoutParams(params);
            }
        } catch (Exception e) {
            String err = "[Exception in HomeFragment:setSpeakerButtonPosition] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; it is used only to clear
     * isVideoBeingTouched.
     */
    private final Handler videoPlayerHandler = new Handler();

    /**
     * Fetches strip thumbnails one link at a time. After a 1-second start, a tick every 2 seconds
     * starts a preview for the entry at bottomSliderCounter, if the previous preview has finished.
     * The callback stores the first image found, or the page URL itself when the page has no
     * images, then advances the counter. With 3 links and quick previews, requests go out near 1,
     * 3 and 5 seconds; after the last one, ticks do nothing.
     */
    private void loadThumbNails() {
        try {
            // Cancelling the old task keeps two preview loops from advancing the same counter.
            if (addThumbnailUrlToSliderTimerTask != null) {
                addThumbnailUrlToSliderTimerTask.cancel();
                addThumbnailUrlToSliderTimer.purge();
            }
            addThumbnailUrlToSliderTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {

                        LinkPreviewCallback linkPreviewCallback = new LinkPreviewCallback() {
                            @Override
                            public void onPos(final SourceContent sourceContent, boolean isNull) {

                                try {
                                    BottomMediaSlider bottomMediaSlider = slidingMediaList.get(bottomSliderCounter);
                                    if (!sourceContent.getImages().isEmpty())
                                        bottomMediaSlider.setThumbnailUrl(sourceContent.getImages().get(0));
                                    else
                                        bottomMediaSlider.setThumbnailUrl(bottomMediaSlider.getWebUrl());

                                    if (bottomSliderCounter < bottomMediaSliderList.size())
                                        slidingMediaList.set(bottomSliderCounter, bottomMediaSlider);
                                    else
                                        bottomSliderCounter = 0;

                                    // Set on both the success and the failure path, so one failed
                                    // preview does not stall the remaining links.
                                    shouldMoveNext = true;
                                    bottomSliderCounter++;
                                } catch (Exception e) {
                                    shouldMoveNext = true;
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPre() {
                            }
                        };

                        // Starting a preview clears shouldMoveNext until its callback runs.
                        if (shouldMoveNext && bottomSliderCounter < bottomMediaSliderList.size()) {
                            textCrawler.makePreview(linkPreviewCallback, slidingMediaList.get(bottomSliderCounter).getWebUrl());
                            shouldMoveNext = false;
                        }

                    } catch (Exception e) {
                        String err = "[Exception in HomeFragment:loadThumbNails:] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    }
                }
            };

            addThumbnailUrlToSliderTimer.scheduleAtFixedRate(addThumbnailUrlToSliderTimerTask, 1000, 2000);

        } catch (Exception e) {
            String err = "[Exception in HomeFragment:loadThumbNails] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
        }
    }

    /**
     * Sizes the grid so each strip entry gets a fixed-width column, making the grid as wide as all
     * its entries inside the horizontal scroll view.
     */
    private void gridViewSetting(GridView gridView) {
        try {
            int size = slidingMediaList.size();
            // getDimension already gives pixels for the display density, so w is the column
            // width. For example, w = 120 and 4 items give a grid width of 480.
            int w = (int) getActivity().getResources().getDimension(R.dimen._60sdp);

            int gridWidth = w * size;

            gridView.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT)); // setting grid view width

            gridView.setColumnWidth(w);
            // STRETCH_SPACING puts any spare width into the 2-pixel gaps rather than into the
            // columns.
            gridView.setHorizontalSpacing(2);
            gridView.setStretchMode(GridView.STRETCH_SPACING);
            gridView.setNumColumns(size);

        } catch (Exception e) {
            String err = "[Exception in HomeFragment:gridViewSetting] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Requests the media list (request 11) with the device id, the current address and the
     * drop-off address, or an empty drop-off when there is no trip data; the reply arrives in
     * callbackResponseReceived.
     */
    @SuppressWarnings({"unused"})
    public void refreshMediaLinks() {
        if (getActivity() != null) {
            try {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("type", "");
                postParams.put("DeviceIMEI", StaticFunctions.getDeviceID(getActivity()));
                postParams.put("currentLocation", ((MainActivity) getActivity()).currentAddress);
                postParams.put("dropOffLocation", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getDropOffAddress() : "");

                HttpVolleyRequests httpVolleyRequests = new HttpVolleyRequests(getActivity(), this);
                httpVolleyRequests.postHttp(11, postParams, false, 1);
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:refreshMediaLinks] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:refreshMediaLinks\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment: refreshMediaLinks", Toast.LENGTH_LONG);
        }
    }

    /**
     * Requests payment icons (request 33) only when a service provider is set or the affiliate id
     * is not "-1"; otherwise it does nothing.
     */
    public void loadPaymentTypeIcons() {
        if (getActivity() != null) {
            if (!AppSharedPreferences.getServiceProvider(getActivity()).isEmpty() || !AppSharedPreferences.getAffiliateID(getActivity()).equals("-1")) {
                try {

                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("type", "");

                    HttpVolleyRequests httpVolleyRequests = new HttpVolleyRequests(getActivity(), this);
                    httpVolleyRequests.postHttp(33, postParams, false, 1);
                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:loadPaymentTypeIcons] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:loadPaymentTypeIcons\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:loadPaymentTypeIcons", Toast.LENGTH_LONG);
        }
    }

    /**
     * Does the resume work only when this screen is the one recorded as in view. It registers with
     * the service, shows the strip, and restarts the rotation from the first item unless a web
     * page was on screen. On the first resume after pickup it chooses full-screen media or trip
     * details from PIMShowMediaFullScreen; before pickup both view buttons are hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // startMediaSlider posts to this handler, so it relies on this step having run.
            if (imageSliderHandler == null)
                imageSliderHandler = new Handler();

            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                StaticFunctions.WriteinLogFile("HomeFragment", "HomeFragment:onResume\n");
                try {
                    ((MainActivity) getActivity()).homeScreenStatus();
                    // Shared context that the download task and deleteUnnecessaryMedia use to find
                    // the files directory.
                    StaticDeclarations.GLOBAL_CONTEXT = getActivity();

                    addCallbackListener();

                    // Once a view mode has been chosen, the strip no longer pops up on resume.
                    if (!bottomMediaSliderList.isEmpty() && !isMaxMinClicked)
                        mediaBottomSlider();

                    if (!isWebPageShowing) {
                        mediaCounter = 0;
                        startMediaSlider();
                    }

                    if (((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP")
                            && !StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)
                            && !isHomeSettingApplied) {
                        // Marked as applied, so later resumes keep the chosen view until onStop
                        // clears the flag.
                        isHomeSettingApplied = true;
                        if (StaticDeclarations.PIMShowMediaFullScreen) {
                            ivMaxDisplay.performClick();
                        } else
                            ivFareSummary.performClick();
                    } else if (!((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP")
                            && !isHomeSettingApplied) {
                        ivMaxDisplay.setVisibility(View.GONE);
                        ivFareSummary.setVisibility(View.GONE);
                        isHomeSettingApplied = true;
                        isAutoFullScreen = false;
                    }

                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:onResume\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:onResume", Toast.LENGTH_LONG);
        }
    }

    /**
     * Switches the activity language as soon as the fragment is attached. The host is cast to
     * MainActivity, and a failure is logged.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception e) {
            String err = "[Exception in HomeFragment:onAttach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
        }
    }

    /**
     * Cancels each timer task and purges its timer, and cancels any running link preview, so the
     * scheduled tasks do not run after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (autoImageSliderTimerTask != null) {
                autoImageSliderTimerTask.cancel();
                autoImageSliderTimer.purge();
            }

            if (startMediaSliderTimerTask != null) {
                startMediaSliderTimerTask.cancel();
                startMediaSliderTimer.purge();
            }

            if (hideSeekBarVolumeTimerTask != null) {
                hideSeekBarVolumeTimerTask.cancel();
                hideSeekBarVolumeTimer.purge();
            }

            if (videoPlayTimerTask != null) {
                videoPlayTimerTask.cancel();
                videoPlayTimer.purge();
            }

            if (showMaxMinIconTimerTask != null) {
                showMaxMinIconTimerTask.cancel();
                showMaxMinIconTimer.purge();
            }
            if (showCrossButtonOnWebsiteTimerTask != null) {
                showCrossButtonOnWebsiteTimerTask.cancel();
                showCrossButtonOnWebsiteTimer.purge();
            }

            if (hideBottomSliderTimerTask != null) {
                hideBottomSliderTimerTask.cancel();
                hideBottomSliderTimer.purge();
            }

            if (addThumbnailUrlToSliderTimerTask != null) {
                addThumbnailUrlToSliderTimerTask.cancel();
                addThumbnailUrlToSliderTimer.purge();
            }

            if (textCrawler != null)
                textCrawler.cancel();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the one-time flags so the next start behaves like a fresh entry, stops the rotation
     * and playback, unregisters from the service and removes the download notification.
     * super.onStop runs last, after this clean-up.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            try {
                isAutoImageSlider = true;
                isHomeSettingApplied = false;
                stopHomeScreenSliding();

                StaticFunctions.WriteinLogFile("HomeFragment", "HomeFragment:onStop\n");
                removeCallbackListener();

                if (downloadingNotifyManager != null)
                    downloadingNotifyManager.cancel(notificationID);


                if (getActivity() != null && ((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    try {
                        Message message = Message.obtain();
                        message.what = 200003;
                        message.obj = HomeFragment.this;
                        ((MainActivity) getActivity()).backseatServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        String err = "[Exception in HomeFragment: onStop:REMOVE_CALLBACK_LISTENER] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    }
                }

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:onStop\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:onStop", Toast.LENGTH_LONG);
        }

        super.onStop();
    }

    /**
     * Halts the rotation by stopping the video, pausing Glide and removing the pending runnable.
     * Unless a web page is at work (isWebWorking), it then leaves a still frame: the first image
     * in the list, else the first web item with a link, else the default drawable. The still frame
     * is skipped when mediaCounter is out of range.
     */
    public void stopHomeScreenSliding() {
        if (getActivity() != null) {
            try {
                stopVideo();
                Glide.with(getActivity()).pauseRequests();
                if (imageSliderHandler != null)
                    imageSliderHandler.removeCallbacks(imageSliderRunnable);
                getActivity().runOnUiThread(() -> {
                    if (!isWebWorking)
                        showMedia(View.GONE, View.VISIBLE, View.GONE);

                    if (!isWebWorking) {
                        if (mediaCounter >= 0 && mediaCounter < mediaInfoList.size()) {
                            for (int i = 0; i < mediaInfoList.size(); i++) {
                                if (mediaInfoList.get(i).getMediaType().equalsIgnoreCase("Image")) {
                                    showMedia(View.GONE, View.VISIBLE, View.GONE);
                                    showImage(i);
                                    // This return leaves only the UI lambda, ending the search at
                                    // the first usable item.
                                    return;
                                } else if (mediaInfoList.get(i).getMediaType().startsWith("Web") && !mediaInfoList.get(i).getLink().isEmpty()) {
                                    showMedia(View.GONE, View.GONE, View.VISIBLE);
                                    loadWebsite(mediaInfoList.get(i).getLink(), false);
                                    return;
                                }
                            }
                            // No image or web media found: show the default image
                            showMedia(View.GONE, View.VISIBLE, View.GONE);
                            imgSlider.setImageResource(R.drawable.ralleren);
                        }
                    }
                });
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:stopHomeScreenSliding] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:stopHomeScreenSliding\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:stopHomeScreenSliding", Toast.LENGTH_LONG);
        }
    }

    /**
     * Pauses rather than stops, so the player keeps its position. It also cancels the video timer,
     * so playNextMedia is not triggered for a video that is no longer playing.
     */
    public void stopVideo() {
        if (getActivity() != null) {
            try {
                videoPlayer.pause();
                isVideoPlaying = false;

                if (videoPlayTimerTask != null) {
                    videoPlayTimerTask.cancel();
                    videoPlayTimerTask = null;
                    videoPlayTimer.purge();
                }

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:stopVideo] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads a page into the WebView with JavaScript enabled; load errors are shown and logged. A
     * strip request starts the pause timers at once, and after that each touch on the page
     * restarts them, so a page in use stays up. mediaCounter is saved after the load starts so the
     * rotation can return to it.
     */
    @SuppressLint({"QueryPermissionsNeeded", "SetJavaScriptEnabled"})
    private void loadWebsite(final String url, final boolean isSliderRequest) {
        if (getActivity() != null) {
            try {

                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        try {
                            StaticFunctions.showToast("Failing URL: " + failingUrl + " Description: " + description + "Error Code: " + errorCode, Toast.LENGTH_LONG);
                            StaticFunctions.WriteinLogFile("HomeFragment", "Failing URL: " + failingUrl + " Description: " + description + "Error Code: " + errorCode + "\n");
                        } catch (Exception e) {
                            String err = "[Exception in HomeFragment:loadWebsite:onReceivedError] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                        }
                    }
                });

                if (isSliderRequest)
                    webViewInteraction(url, true);
                // Code for onTouch listener
                webView.setOnTouchListener((v, event) -> {
                    webViewInteraction(url, false);
                    return false;
                });
                webView.loadUrl(url);
                mediaCounterBeforeWebSiteLoading = mediaCounter;

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:loadWebsite] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Pauses the rotation for a web page and schedules its return. For strip requests the wait is
     * the matching link's appearance time in seconds, so 15 gives 15000 ms; after a touch it is
     * 30000 ms. Depending on the flags, it also hides the close button for 3 seconds and the
     * view-mode icon for 10 seconds.
     */
    private void webViewInteraction(String url, boolean isSliderRequest) {
        long delay = 10000L;
        try {
            // The last matching link wins. Strip taps use URLs taken from this list, so they
            // normally find a match.
            for (int i = 0; i < bottomMediaSliderList.size(); i++) {
                if (url.equalsIgnoreCase(bottomMediaSliderList.get(i).getLink()))
                    delay = bottomMediaSliderList.get(i).getMediaAppearanceTime();
            }

            // Set first, so a startMediaSlider call made while the page is up stops the video
            // instead of restarting the rotation.
            isWebWorking = true;

            if (isAutoImageSlider) {
                if (getActivity() != null) {
                    Glide.with(getActivity()).pauseRequests();
                }
            }

            if (imageSliderHandler != null)
                imageSliderHandler.removeCallbacks(imageSliderRunnable);

            // Only one resume task is kept: each new touch replaces the old one and so restarts
            // the wait.
            if (startMediaSliderTimerTask != null) {
                startMediaSliderTimerTask.cancel();
                startMediaSliderTimerTask = null;
                startMediaSliderTimer.purge();
            }

            startMediaSliderTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // For a strip request, the counter goes back to the item that was on screen
                    // when the page opened, because the rotation increments the counter after
                    // showing an image. For example, a saved counter of 3 becomes 2, and item 2 is
                    // shown again. A saved 0 is left as is.
                    if (isSliderRequest && mediaCounterBeforeWebSiteLoading > 0) {
                        mediaCounter = mediaCounterBeforeWebSiteLoading;
                        mediaCounter--;
                    }
                    isWebWorking = false;
                    // TimerTask runs on the timer's own thread, so the list and the views are
                    // handled on the UI thread. A failure there is logged and the rotation still
                    // starts again.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // Restores the view that matches the restored item; for other
                                // types the view is left as it is and startMediaSlider handles the
                                // item.
                                if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                                    showMedia(View.GONE, View.VISIBLE, View.GONE);
                                else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video")) {
                                    showMedia(View.VISIBLE, View.GONE, View.GONE);
                                    videoPlayer.resume();
                                }
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:webViewInteraction:startMediaSliderTimerTask] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                            }
                            startMediaSlider();
                        });
                    }
                }
            };
            startMediaSliderTimer.schedule(startMediaSliderTimerTask, isSliderRequest ? delay * 1000 : 30000);

            if (showCrossButtonOnWebsiteTimerTask != null) {
                showCrossButtonOnWebsiteTimerTask.cancel();
                showCrossButtonOnWebsiteTimerTask = null;
                showCrossButtonOnWebsiteTimer.purge();
            }
            // The close button is used only when web-link banners are on: it is hidden now and
            // shown after 3 seconds.
            if (StaticDeclarations.AllowWebLinksBanner) {
                showCrossButtonOnWebsiteTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                try {
                                    iv_close_WebSite.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    String err = "[Exception in HomeFragment:webViewInteraction:setOnTouchListener] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                }
                            });
                        }
                    }
                };
                showCrossButtonOnWebsiteTimer.schedule(showCrossButtonOnWebsiteTimerTask, 3000);

                iv_close_WebSite.setVisibility(View.GONE);
            }


            // When full-screen mode is available, the icon that switches away from the current
            // view is hidden while the page is in use and shown again after 10 seconds.
            if (StaticDeclarations.PIMShowMediaFullScreen) {
                if (showMaxMinIconTimerTask != null) {
                    showMaxMinIconTimerTask.cancel();
                    showMaxMinIconTimerTask = null;
                    showMaxMinIconTimer.purge();
                }

                showMaxMinIconTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                try {
                                    if (isAutoFullScreen)
                                        ivFareSummary.setVisibility(View.VISIBLE);
                                    else
                                        ivMaxDisplay.setVisibility(View.VISIBLE);

                                } catch (Exception e) {
                                    String err = "[Exception in HomeFragment:webViewInteraction:setOnTouchListener] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                }
                            });
                        }
                    }
                };
                showMaxMinIconTimer.schedule(showMaxMinIconTimerTask, 10000);

                if (isAutoFullScreen)
                    ivFareSummary.setVisibility(View.GONE);
                else
                    ivMaxDisplay.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            String err = "[Exception in HomeFragment:loadWebsite:webViewInteraction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
        }
    }

    /**
     * Starts or restarts the rotation by posting its runnable after 100 ms, removing any pending
     * copy first so only one chain runs. While a web page is at work, it stops the video and only
     * logs.
     */
    private void startMediaSlider() {
        if (getActivity() != null) {
            try {
                if (!isWebWorking) {
                    if (imageSliderRunnable == null)
                        imageSliderRunnable = () -> {
                            try {
                                if (isHomeScreenActive && !mediaInfoList.isEmpty()) {
                                    // The wrap is checked at the start of each step, because
                                    // playNextMedia and the forward button can leave the counter
                                    // one past the end.
                                    if (mediaCounter >= mediaInfoList.size())
                                        mediaCounter = 0;

                                    counterDelay = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();


                                    // While a video plays, the step shows nothing new but still
                                    // reposts itself, polling until the video ends.
                                    if (!videoPlayer.isPlaying() && !isVideoPlaying) {
                                        // A video met while another download is running falls into
                                        // the branch below, which only advances the counter, so
                                        // that video is skipped this round.
                                        if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video") && !StaticDeclarations.IS_VIDEO_DOWNLOADING) {

                                            try {
                                                videoLink = mediaInfoList.get(mediaCounter).getLink();
                                                videoPlayTime = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();
                                                isWebPageShowing = false;
                                                if (getActivity() != null) {
                                                    // Without a network the "no internet" label is shown
                                                    // and the counter stays where it is, so the same
                                                    // video is tried again on the next step.
                                                    if (StaticFunctions.isNetworkConnected(getActivity())) {
                                                        ((MainActivity) getActivity()).tvInternet.setVisibility(View.GONE);
                                                        // A new task is made for each video; it keeps an
                                                        // existing file when the stored completion flag says
                                                        // the last download finished.
                                                        DownloadAndPlayVideo downloadAndPlayVideo = new DownloadAndPlayVideo(getActivity());
                                                        downloadAndPlayVideo.execute(videoLink);
                                                    } else {
                                                        ((MainActivity) getActivity()).tvInternet.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                String err = "[Exception in HomeFragment:startMediaSlider:Video] \n[" + e.getLocalizedMessage() + "]";
                                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                            }
                                        } else {
                                            videoCurrentPosition = 0;

                                            try {
                                                if (mediaInfoList.get(mediaCounter).getMediaType().startsWith("Web") && !mediaInfoList.get(mediaCounter).getLink().isEmpty()) {
                                                    handleWebView(mediaInfoList.get(mediaCounter).getLink(), false);
                                                } else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image")) {
                                                    showMedia(View.GONE, View.VISIBLE, View.GONE);
                                                    isWebPageShowing = false;
                                                    showImage(mediaCounter);
                                                }
                                                // Runs for each item that reaches this branch,
                                                // including types that match neither test above, so
                                                // those items are passed over.
                                                mediaCounter++;
                                            } catch (Exception e) {
                                                String err = "[Exception in HomeFragment:startMediaSlider:Image and WebSite] \n[" + e.getLocalizedMessage() + "]";
                                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                            }
                                        }
                                    }
                                    // counterDelay is the appearance time of the item just
                                    // handled, converted from seconds to milliseconds.
                                    imageSliderHandler.postDelayed(imageSliderRunnable, counterDelay * 1000);
                                }
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:startMediaSlider] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                            }
                        };
                    imageSliderHandler.removeCallbacks(imageSliderRunnable);
                    imageSliderHandler.postDelayed(imageSliderRunnable, 100);

                } else {
                    stopVideo();
                    StaticFunctions.WriteinLogFile("HomeFragment", "Web working from startMediaSlider\n");
                }
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:startMediaSlider] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Switches the screen to the WebView and loads the page. A playing video is paused first and
     * its position kept in videoCurrentPosition, so a later playback can seek back to it.
     */
    private void handleWebView(String url, boolean isSliderRequest) {
        try {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
                videoCurrentPosition = videoPlayer.getCurrentPosition();
            }
            showMedia(View.GONE, View.GONE, View.VISIBLE);
            loadWebsite(url, isSliderRequest);

        } catch (Exception e) {
            String err = "[Exception in HomeFragment:handleWebView] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
        }
    }

    /**
     * Shows the image at the given index (the parameter, not the field) when the index is in range
     * and the item is of type Image, and reports the view. In manual mode it also schedules a
     * return to automatic rotation after 10 seconds, which hides the arrows and restarts the
     * slider; each arrow press restarts that wait.
     */
    private void showImage(int mediaCounter) {
        if (getActivity() != null) {
            try {
                if (!mediaInfoList.isEmpty() && (mediaCounter < mediaInfoList.size()) && mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image")) {
                    loadImageWithRetry(mediaInfoList.get(mediaCounter).getLink(), 10);
                    if (mediaCounter < mediaInfoList.size()) {
                        mediaType = "Image";
                        sendMediaStats(mediaInfoList.get(mediaCounter).getId());
                    }
                }

                if (!isAutoImageSlider) {
                    if (autoImageSliderTimerTask != null) {
                        autoImageSliderTimerTask.cancel();
                        autoImageSliderTimer.purge();
                    }
                    autoImageSliderTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    isAutoImageSlider = true;
                                    btnBackward.setVisibility(View.GONE);
                                    btnForward.setVisibility(View.GONE);
                                    startMediaSlider();
                                    autoImageSliderTimerTask.cancel();
                                    autoImageSliderTimer.purge();
                                });
                            }
                        }
                    };
                    autoImageSliderTimer.schedule(autoImageSliderTimerTask, 10000);
                }

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:showImage] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads an image into imgSlider. On failure it retries after 2 seconds, counting retryCount
     * down, and sets the default drawable once the count is used up, so a start of 10 allows up to
     * 11 attempts. Returning true from onLoadFailed tells Glide the failure was handled, so Glide
     * does not apply its error drawable itself; returning false from onResourceReady lets Glide
     * set the image.
     */
    private void loadImageWithRetry(final String imageUrl, final int retryCount) {
        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) // Try to use cached version
                .error(R.drawable.ralleren) // Default error image
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("Glide", "Image load failed: " + imageUrl + ", Retry: " + retryCount);

                        if (retryCount > 0) {
                            // Retry after 2 seconds
                            // The failed request is cleared first: Glide would otherwise restart it,
                            // with its own count, in place of an equal new one.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Glide.with(HomeFragment.this).clear(imgSlider);
                                loadImageWithRetry(imageUrl, retryCount - 1);
                            }, 2000);
                        } else {
                            // Set fallback image after retries fail
                            imgSlider.setImageResource(R.drawable.ralleren);
                        }
                        return true; // Prevent default error handling
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imgSlider);
    }

    /**
     * Background Async Task to download file
     */
    //---- Class -- DownloadAndPlayVideo ---- Start ----
    @SuppressLint("StaticFieldLeak")
    private class DownloadAndPlayVideo extends AsyncTask<String, Integer, String> {

        /**
         * Downloads a video into the app files directory unless a finished copy is already there,
         * shows progress in a notification, and then plays the video during a picked-up trip. This
         * context is used to reach the notification service.
         */
        Context context;
        // Set when this task's own download fails.
        boolean failed;

        DownloadAndPlayVideo(Context context) {
            this.context = context;
        }

        /**
         * Before starting background thread show the download notification
         */
        @Override
        protected void onPreExecute() {
            // Replaces any earlier download notification with an ongoing one at 0 of 100; the
            // manager and the builder are created once and kept on the fragment.
            if (getActivity() != null) {
                try {
                    super.onPreExecute();
                    if (downloadingNotifyManager != null)
                        downloadingNotifyManager.cancel(notificationID);

                    if (downloadingNotifyManager == null)
                        downloadingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notifyBuild == null)
                        notifyBuild = new NotificationCompat.Builder(getActivity());

                    notifyBuild.setContentTitle("Download").setContentText("Downloading backseat video").setSmallIcon(R.mipmap.backseat_icon);
                    notifyBuild.setProgress(100, 0, false);
                    notifyBuild.setOngoing(true);
                    downloadingNotifyManager.notify(notificationID, notifyBuild.build());

                } catch (Exception e) {
                    String err = "[Exception in DownloadFile:onPreExecute] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            } else {
                StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... fileUrl) {
            if (getActivity() != null) {
                String mediaName;
                String mediaExtension = ".mp4";
                String endExtension = ".mp4";

                try {
                    // The files directory comes from the shared context set in onResume.
                    File filesDir = StaticDeclarations.GLOBAL_CONTEXT.getFilesDir();
                    // The file name is the media name of the list entry with this link, plus the
                    // URL's extension unless the URL ends in ".mp4". For example, a link ending
                    // "clip.webm" with media name "clip" gives "clip.webm", while a media name
                    // "clip.mp4" is used as is. With no matching entry the name is just the
                    // extension. If lastIndexOf returns -1, substring throws, and the catch below
                    // marks the task as failed.
                    if (!fileUrl[0].endsWith(endExtension))
                        mediaExtension = fileUrl[0].substring(fileUrl[0].lastIndexOf("."));
                    String videoFileName = mediaExtension;
                    for (int i = 0; i < mediaInfoList.size(); i++) {
                        if (mediaInfoList.get(i).getLink().equals(fileUrl[0])) {
                            mediaName = mediaInfoList.get(i).getMediaName();
                            videoFileName = mediaName.endsWith(endExtension) ? mediaName : mediaName + mediaExtension;
                            break;
                        }
                    }
                    File targetFile = new File(filesDir, videoFileName);
                    // The resolved path must lie inside the files directory; a media name whose
                    // path leaves it clears videoFile and throws, which ends the task as failed.
                    if (!targetFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                        videoFile = null;
                        throw new IOException("Invalid media file name: " + videoFileName);
                    }
                    videoFile = targetFile;

                    if (!videoFile.exists()) {

                        URL url = new URL(fileUrl[0]);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Asks the server to close the connection after the response.
                        urlConnection.setRequestProperty("connection", "close");
                        urlConnection.connect();

                        // The length is -1 when the server sends none; the progress code below
                        // handles that case.
                        int lengthOfFile = urlConnection.getContentLength();
                        Log.d("DownloadFilesTask", "Length of file: " + lengthOfFile / 1000 + "Kbytes");

                        // The bytes come from a second stream opened with url.openStream, while
                        // the length came from urlConnection.
                        InputStream input = new BufferedInputStream(url.openStream());
                        FileOutputStream output = new FileOutputStream(videoFile);

                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        int publishProgressUpdate = -1;
                        while ((count = input.read(data)) != -1) {

                            total += count;
                            // Progress is a whole percentage computed from bytes read against the
                            // reported content length. For example, 512000 bytes of 2048000 gives
                            // (512000 * 100) / 2048000 = 25. The multiplication is done in long
                            // because total is a long. Without a content length it stays 0 until
                            // the end of the stream, which counts as 100.
                            int progress = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;

                            // Progress is published only when the whole percentage changes, so a
                            // download gives at most 101 updates however many 1024-byte chunks it
                            // has.
                            if (publishProgressUpdate != progress) {
                                StaticDeclarations.IS_VIDEO_DOWNLOADING = true;
                                // publishing the progress....
                                publishProgress(progress);
                                publishProgressUpdate = progress;
                            }
                            output.write(data, 0, count);
                        }
                        // Without a length the loop only reports 0, so 100 is published once the
                        // stream ends, to mark the download as complete.
                        if (lengthOfFile <= 0)
                            publishProgress(100);

                        input.close();
                        output.flush();
                        output.close();

                        urlConnection.disconnect();
                    } else {
                        // An existing file skips the download. It is deleted when the stored flag
                        // says the last download did not finish, and onPostExecute then starts a
                        // fresh download.
                        if (!AppSharedPreferences.isCompleteVideoDownloaded(getActivity())) {
                            videoFile.delete();
                        }
                        new DownloadAndPlayVideo(getActivity()).cancel(true);
                        if (downloadingNotifyManager != null)
                            downloadingNotifyManager.cancel(notificationID);
                    }

                } catch (Exception e) {
                    // Clearing the flag lets the rotation try videos again, and setting failed
                    // keeps onPostExecute from retrying at once.
                    StaticDeclarations.IS_VIDEO_DOWNLOADING = false;
                    failed = true;
                    StackTraceElement currentStack = Thread.currentThread().getStackTrace()[0];
                    String err = "[Exception in doInBackground:" + currentStack.getFileName() + ":" + currentStack.getMethodName() + "]\n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                }
            } else {
                StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
            return null;
        }

        /**
         * Updating the download notification progress
         */
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread for each published percentage. Below 100 it marks a download
            // as running and stores it as incomplete, so an interrupted download is noticed later.
            // At 100 it stores the download as complete, clears the running flag and turns the bar
            // into a finished message.
            if (getActivity() != null) {
                try {
                    if (progress.length > 0) {
                        if (downloadingNotifyManager == null)
                            downloadingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (notifyBuild == null)
                            notifyBuild = new NotificationCompat.Builder(getActivity());

                        notifyBuild.setProgress(100, progress[0], false);
                        downloadingNotifyManager.notify(notificationID, notifyBuild.build());

                        if (progress[0] == 100) {
                            StaticDeclarations.IS_VIDEO_DOWNLOADING = false;
                            AppSharedPreferences.setVideoDownloadingProgress(getActivity(), true);
                            notifyBuild.setContentText(getString(R.string.video_download_completed));
                            // A maximum of 0 removes the progress bar from the notification.
                            notifyBuild.setProgress(0, 0, false);
                            downloadingNotifyManager.notify(notificationID, notifyBuild.build());
                        } else {
                            StaticDeclarations.IS_VIDEO_DOWNLOADING = true;
                            AppSharedPreferences.setVideoDownloadingProgress(getActivity(), false);
                        }
                    }
                } catch (Exception e) {
                    String err = "[Exception in DownloadFile:onProgressUpdate] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            } else {
                StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            if (getActivity() != null) {
                try {
                    super.onPostExecute(file_url);

                    // If the last download did not finish and nothing is downloading now, the same
                    // video link is fetched again. This happens only while the network is
                    // connected and this task's own download did not fail; otherwise the retry
                    // waits for the next time the slider reaches a video.
                    if (!failed && !videoLink.isEmpty() && !AppSharedPreferences.isCompleteVideoDownloaded(getActivity()) && !StaticDeclarations.IS_VIDEO_DOWNLOADING) {
                        if (StaticFunctions.isNetworkConnected(getActivity())) {
                            DownloadAndPlayVideo downloadAndPlayVideo = new DownloadAndPlayVideo(getActivity());
                            downloadAndPlayVideo.execute(videoLink);
                        }
                    }


                    // After the retry check, the video plays only when no receipt or signature
                    // screen is open, the seat-belt image is hidden and the trip is picked up.
                    if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null && ((MainActivity) getActivity()).fastenSeatBeltImg.getVisibility() == View.GONE && ((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP")) {
                        // Without a downloaded file there is nothing to play; the rotation keeps
                        // reposting, and its next step tries the same video again.
                        if (videoFile != null) {
                            if (videoFile.exists()) {
                                videoPlayer.setVideoPath(videoFile.getPath());
                                videoPlayer.requestFocus();
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                        if (isHomeScreenActive) {
                            showMedia(View.VISIBLE, View.GONE, View.GONE);
                            // unMuteSpeaker also shows the volume bar, which hides itself after 5
                            // seconds.
                            unMuteSpeaker();
                            // Resumes from the position saved when a web page interrupted this
                            // video.
                            if (videoCurrentPosition > 0)
                                videoPlayer.seekTo(videoCurrentPosition);
                            videoPlayer.start();
                            videoCurrentPosition = 0;
                            isVideoPlaying = true;

                            // The video is cut off after its appearance time, so 30 seconds gives
                            // a 30000 ms timer that calls playNextMedia. A shorter video reaches
                            // the completion listener first, and stopVideo then cancels this
                            // timer. A time of 0 lets the video run to its end.
                            if (videoPlayTime != 0) {
                                if (videoPlayTimerTask != null) {
                                    videoPlayTimerTask.cancel();
                                    videoPlayTimerTask = null;
                                    videoPlayTimer.purge();
                                }

                                videoPlayTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            getActivity().runOnUiThread(() -> playNextMedia());
                                        } catch (Exception e) {
                                            String err = "[Exception in HomeFragment:DownloadAndPlayVideo:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                                            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                            playNextMedia();
                                        }
                                    }
                                };
                                videoPlayTimer.schedule(videoPlayTimerTask, videoPlayTime * 1000);
                            }
                        }

                        // The prepared listener starts playback and reports the view for the item
                        // at mediaCounter. mediaCounter still points at the video, because the
                        // rotation does not move past videos by itself.
                        videoPlayer.setOnPreparedListener(mediaPlayer -> {
                            try {
                                mediaPlayer.setLooping(false);
                                mediaPlayer.start();
                                if (!videoLink.isEmpty()) {
                                    mediaType = "Video";
                                    if (mediaCounter < mediaInfoList.size())
                                        sendMediaStats(mediaInfoList.get(mediaCounter).getId());
                                }
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:DownloadAndPlayVideo:onPostExecute:onPrepared] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                            }
                        });

                        videoPlayer.setOnCompletionListener(mediaPlayer -> playNextMedia());
                        // Returning true marks the error as handled, so the completion listener is
                        // not also called; the rotation moves on here instead.
                        videoPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                            Log.e("Video Player error", "Cannot Play Video");
                            playNextMedia();
                            return true;
                        });
                    } else if (!((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP") && videoFile != null && videoFile.exists()) {
                        // Before the pickup a downloaded video is passed over, so the rotation goes
                        // on with the other media.
                        playNextMedia();
                    }

                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:DownloadAndPlayVideo:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    // A failure moves the rotation on rather than leaving it stuck on this video.
                    playNextMedia();
                }
            } else {
                StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Deletes ".mp4" files in the files directory that do not belong to a video in the current
     * list, and keeps those named after a listed video. For example, with videos named "intro" and
     * "promo.mp4", intro.mp4 and promo.mp4 are kept and old.mp4 is removed. Nothing is deleted
     * while the list is empty.
     */
    private void deleteUnnecessaryMedia() {
        try {
            if (!mediaInfoList.isEmpty()) {
                File filesDirectory = StaticDeclarations.GLOBAL_CONTEXT.getFilesDir();
                File[] files = filesDirectory.listFiles();

                boolean isFound = false;

                ArrayList<String> mediaInfoVideoList = new ArrayList<>();
                ArrayList<File> existingMediaFiles = new ArrayList<>();
                ArrayList<File> mediaArrayList = new ArrayList<>();

                for (int i = 0; i < mediaInfoList.size(); i++) {
                    if (mediaInfoList.get(i).getMediaType().equalsIgnoreCase("Video")) {
                        mediaInfoVideoList.add(mediaInfoList.get(i).getMediaName());
                    }
                }

                for (File absoluteFile : files) {
                    // Only files ending in ".mp4" are considered, and a file is kept only if its
                    // name is the media name of a listed video, as is or with ".mp4" appended as
                    // the download names it.
                    if (absoluteFile.getName().endsWith(".mp4")) {
                        existingMediaFiles.add(absoluteFile.getAbsoluteFile());
                    }
                }
                for (int i = 0; i < existingMediaFiles.size(); i++) {
                    isFound = false;
                    for (int j = 0; j < mediaInfoVideoList.size(); j++) {
                        if (mediaInfoVideoList.get(j).equals(existingMediaFiles.get(i).getName()) || (mediaInfoVideoList.get(j) + ".mp4").equals(existingMediaFiles.get(i).getName())) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound && i < existingMediaFiles.size())
                        mediaArrayList.add(existingMediaFiles.get(i));

                }

                if (!mediaArrayList.isEmpty()) {
                    for (File file : mediaArrayList) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            String err = "[Exception in HomeFragment:deleteUnneededMedia] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles HTTP replies by request type: 11 replaces the media lists, 33 fills the payment
     * icons and 34 confirms a view count. A reply with status 0 or below, or without a body, is
     * ignored. When the fragment is detached, it only logs and shows a toast.
     */
    @Override
    public void callbackResponseReceived(int requestType, final JSONObject baseObject, int status) {
        if (getActivity() != null) {
            if (requestType == 11) {
                if (status > 0 && baseObject != null) {
                    try {
                        JSONArray mediaObjects = baseObject.getJSONArray("MediaObjects");

                        // An empty array leaves the previous lists in place; otherwise both lists
                        // are cleared and mediaListCount becomes the full item count, web items
                        // included.
                        if (mediaObjects.length() > 0) {
                            mediaInfoList.clear();
                            bottomMediaSliderList.clear();
                            mediaListCount = mediaObjects.length();
                        }
                        for (int i = 0; i < mediaObjects.length(); i++) {
                            try {
                                JSONObject jsonObject = mediaObjects.getJSONObject(i);
                                // Items without a MediaType are skipped, and a malformed item is
                                // logged and skipped without stopping the others.
                                if (jsonObject.has("MediaType")) {
                                    MediaInfo mediaInfo = new MediaInfo();
                                    mediaInfo.setId(jsonObject.has("ID") ? jsonObject.getString("ID") : "");
                                    mediaInfo.setLink(jsonObject.has("Link") ? jsonObject.getString("Link") : "");
                                    mediaInfo.setMediaType(jsonObject.has("MediaType") ? jsonObject.getString("MediaType") : "");
                                    mediaInfo.setMediaName(jsonObject.has("MediaName") ? jsonObject.getString("MediaName") : "");
                                    // The appearance time is taken only when it is present,
                                    // non-empty and above 0; otherwise MediaInfo keeps its own
                                    // value.
                                    if (jsonObject.has("MediaAppearenceTime") && !jsonObject.getString("MediaAppearenceTime").isEmpty() && jsonObject.getInt("MediaAppearenceTime") > 0)
                                        mediaInfo.setMediaAppearanceTime(jsonObject.getInt("MediaAppearenceTime"));

                                    if (mediaInfoList.size() == mediaObjects.length()) {
                                        // With banners off, web items stay in the main rotation
                                        // and open in the WebView there; with banners on, types
                                        // starting with "Web" go to the strip list instead.
                                        if (!StaticDeclarations.AllowWebLinksBanner)
                                            mediaInfoList.set(i, mediaInfo);
                                        else {
                                            if (mediaInfo.getMediaType().startsWith("Web"))
                                                bottomMediaSliderList.set(i, mediaInfo);
                                            else
                                                mediaInfoList.set(i, mediaInfo);
                                        }
                                    } else {
                                        if (!StaticDeclarations.AllowWebLinksBanner)
                                            mediaInfoList.add(mediaInfo);
                                        else {
                                            if (mediaInfo.getMediaType().startsWith("Web"))
                                                bottomMediaSliderList.add(mediaInfo);
                                            else
                                                mediaInfoList.add(mediaInfo);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:callbackResponseReceived:GetBackSeatDeviceMediaLinks:Media data parsing] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                            }
                        }

                        // The strip entries and the thumbnail loop are set up only while no
                        // thumbnail task exists. The task field is never set back to null in this
                        // class, so this runs only the first time, and later lists are rebuilt by
                        // mediaBottomSlider when the strip is shown.
                        if (StaticDeclarations.AllowWebLinksBanner) {
                            if (addThumbnailUrlToSliderTimerTask == null && !bottomMediaSliderList.isEmpty()) {
                                for (int i = 0; i < bottomMediaSliderList.size(); i++) {
                                    BottomMediaSlider bottomMediaSlider = new BottomMediaSlider();
                                    bottomMediaSlider.setWebUrl(bottomMediaSliderList.get(i).getLink());

                                    if (slidingMediaList.size() == bottomMediaSliderList.size()) {
                                        bottomMediaSlider.setThumbnailUrl(slidingMediaList.get(i).getThumbnailUrl());
                                        slidingMediaList.set(i, bottomMediaSlider);
                                    } else
                                        slidingMediaList.add(bottomMediaSlider);
                                }
                                loadThumbNails();
                            }
                        }

                        // Stale video files are removed after each parsed list.
                        deleteUnnecessaryMedia();
                        return;
                    } catch (Exception e) {
                        String err = "[Exception in HomeFragment:callbackResponseReceived:GetBackSeatDeviceMediaLinks] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    }
                }
            } else if (requestType == 33) {
                if (status > 0 && baseObject != null) {
                    try {
                        JSONArray paymentIconObject;
                        // The icon array may arrive under either key.
                        if (baseObject.has("MediaObjects"))
                            paymentIconObject = baseObject.getJSONArray("MediaObjects");
                        else
                            paymentIconObject = baseObject.getJSONArray("PaymentIcons");

                        for (int i = 0; i < paymentIconObject.length(); i++) {
                            JSONObject jsonObject = paymentIconObject.getJSONObject(i);

                            if (jsonObject.getString("MediaType").equalsIgnoreCase("Image")) {
                                PaymentIcons paymentIcon = new PaymentIcons();
                                paymentIcon.setIconID(jsonObject.getString("ID"));
                                paymentIcon.setIconLink(jsonObject.getString("Link"));
                                // The icon name is the media name up to its first dot, so
                                // "visa.png" gives "visa".
                                paymentIcon.setIconName(jsonObject.getString("MediaName").split("\\.")[0]);

                                if (paymentIconInfoList.size() == paymentIconObject.length())
                                    paymentIconInfoList.set(i, paymentIcon);
                                else
                                    paymentIconInfoList.add(paymentIcon);
                            }
                        }
                        MainActivity.getInstance().inquiryRequired();

                    } catch (Exception e) {
                        String err = "[Exception in HomeFragment:callbackResponseReceived:GetPaymentTypeIconLinks] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    }
                }
            } else {
                try {
                    // Only a ResponseCode of "1" counts. The confirmed id is then recorded on the
                    // UI thread, and the list is capped at mediaListCount entries.
                    if (requestType == 34 && status > 0 && baseObject != null && baseObject.has("ResponseCode") && baseObject.getString("ResponseCode").equals("1")) {
                        if (StaticDeclarations.mediaStatsArrayList == null)
                            StaticDeclarations.mediaStatsArrayList = new ArrayList<>(mediaListCount);
                        getActivity().runOnUiThread(() -> {
                            if (StaticDeclarations.mediaStatsArrayList.size() < mediaListCount) {
                                try {
                                    // The id recorded is whatever mediaIDTobeSent holds when the
                                    // reply arrives, which is the id of the latest request sent.
                                    StaticDeclarations.mediaStatsArrayList.add(mediaIDTobeSent);
                                    StaticFunctions.WriteinLogFile("MediaStats", "MediaID: " + mediaIDTobeSent + " Confirmation# " + (StaticDeclarations.tripData == null ? "" : StaticDeclarations.tripData.getConfirmationNumber()) + " mediaType: " + mediaType + "\n");
                                    Log.d("MediaStats", "MediaID: " + mediaIDTobeSent + " Confirmation# " + (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "") + " MediaType: " + mediaType + "\n");
                                    StaticFunctions.showToast(mediaType + "Sent Successfully", Toast.LENGTH_LONG);
                                } catch (Exception e) {
                                    String err = "[Exception in HomeFragment:callbackResponseReceived:updateMediaStats] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:callbackResponseReceived:UpdateBackSeatMediaViewedStats] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                }
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * One handler for the screen's buttons; most branches also close the language dialog.
     */
    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            try {
                switch (v.getId()) {
                    case R.id.ivSpeaker:
                        unMuteSpeaker();
                        ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        break;
                    // Tapping the image switches to manual mode: the rotation stops, the arrow
                    // buttons appear, and automatic rotation returns after 10 seconds without
                    // input.
                    case R.id.image_view:
                        isAutoImageSlider = false;
                        try {
                            if (!bottomMediaSliderList.isEmpty())
                                mediaBottomSlider();

                            ((MainActivity) getActivity()).hideChangeLanguageDialog();

                            Glide.with(getActivity()).pauseRequests();
                            if (imageSliderHandler != null)
                                imageSliderHandler.removeCallbacks(imageSliderRunnable);
                            btnBackward.setVisibility(View.VISIBLE);
                            btnForward.setVisibility(View.VISIBLE);

                            if (!isAutoImageSlider) {
                                if (autoImageSliderTimerTask != null) {
                                    autoImageSliderTimerTask.cancel();
                                    autoImageSliderTimer.purge();
                                }
                                autoImageSliderTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                isAutoImageSlider = true;
                                                btnBackward.setVisibility(View.GONE);
                                                btnForward.setVisibility(View.GONE);
                                                startMediaSlider();
                                                autoImageSliderTimerTask.cancel();
                                                autoImageSliderTimer.purge();
                                            });
                                        }
                                    }
                                };
                                autoImageSliderTimer.schedule(autoImageSliderTimerTask, 10000);
                            }
                        } catch (Exception e) {
                            String err = "[Exception in HomeFragment:callbackResponseReceived:onClick] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                        }
                        break;

                    // Steps back to the previous Image item. With [Image, Video, Image] and
                    // mediaCounter 2, the counter becomes 1, the loop passes the video to 0, and
                    // image 0 is shown. At index 0 the loop stops even if item 0 is not an image,
                    // and showImage then shows nothing new.
                    case R.id.btnBackward:
                        try {
                            if (mediaCounter > 0) {
                                mediaCounter--;
                            }
                            if (mediaCounter >= 0) {
                                while (mediaCounter < mediaInfoList.size() && !mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image")) {
                                    if (mediaCounter <= 0) {
                                        mediaCounter = 0;
                                        break;
                                    }
                                    mediaCounter--;
                                }
                                showImage(mediaCounter);
                            }
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        } catch (Exception e) {
                            String err = "[Exception in HomeFragment:callbackResponseReceived:onClick:btnBackward] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                        }
                        break;
                    // Steps forward to the next Image item. With [Image, Video, Image] and
                    // mediaCounter 0, the counter goes to 1, the loop passes the video to 2, and
                    // image 2 is shown. If no image lies ahead, the counter reaches the list size
                    // and nothing new is shown; the next automatic step wraps it to 0.
                    case R.id.btnForward:
                        try {
                            if (mediaCounter < mediaInfoList.size())
                                mediaCounter++;
                            if (mediaCounter >= 0 && mediaCounter < mediaInfoList.size()) {
                                while (mediaCounter < mediaInfoList.size() && !mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image")) {
                                    if (mediaCounter >= mediaInfoList.size()) {
                                        mediaCounter = 0;
                                        break;
                                    }
                                    mediaCounter++;
                                }
                                showImage(mediaCounter);
                            }
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        } catch (Exception e) {
                            String err = "[Exception in HomeFragment:callbackResponseReceived:onClick:btnForward] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                        }
                        break;

                    // Closes a page early. It cancels the pending resume, steps the counter back
                    // to the item shown before the page, restores that item's view and restarts
                    // the rotation. An empty list throws here, and the exception is logged and
                    // shown.
                    case R.id.iv_close_WebSite:
                        try {
                            if (startMediaSliderTimerTask != null) {
                                startMediaSliderTimerTask.cancel();
                                startMediaSliderTimerTask = null;
                                startMediaSliderTimer.purge();
                            }

                            if (mediaCounterBeforeWebSiteLoading > 0)
                                mediaCounter = mediaCounterBeforeWebSiteLoading - 1;
                            isWebWorking = false;
                            if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                                showMedia(View.GONE, View.VISIBLE, View.GONE);
                            else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video")) {
                                showMedia(View.VISIBLE, View.GONE, View.GONE);
                                videoPlayer.resume();
                            }
                            startMediaSlider();
                        } catch (Exception e) {
                            String err = "[Exception in HomeFragment:callbackResponseReceived:onClick:iv_close_WebSite] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                            StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                        }
                        break;

                    case R.id.ivFareSummary:             // This block is for showing trip details fragment in place of home fragment
                        // While the card screen is open, both view buttons only close it through
                        // its own close button.
                        if (CardTypeFragment.isCardFragmentVisible) {
                            ivMaxDisplay.setVisibility(View.GONE);
                            ivFareSummary.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).cardTypeFragment.ivClose.performClick();
                        } else {
                            // A visible page is remembered, so onResume does not restart the
                            // rotation from item 0 when this screen returns.
                            if (webView.getVisibility() == View.VISIBLE)
                                isWebPageShowing = true;

                            try {
                                if (StaticDeclarations.PIMShowMediaFullScreen)
                                    ivMaxDisplay.setVisibility(View.VISIBLE);
                                else
                                    ivMaxDisplay.setVisibility(View.GONE);

                                ivFareSummary.setVisibility(View.GONE);
                                isAutoFullScreen = false;
                                isMaxMinClicked = true;
                                StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = true;
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showFragment(TripDetailFragment.TAG);
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:onClick:ivFareSummary] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                            }
                        }

                        if (getActivity() != null)
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        break;

                    case R.id.ivMaxDisplay:
                        if (CardTypeFragment.isCardFragmentVisible) {
                            ivMaxDisplay.setVisibility(View.GONE);
                            ivFareSummary.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).cardTypeFragment.ivClose.performClick();
                        } else {
                            if (webView.getVisibility() == View.VISIBLE)
                                isWebPageShowing = true;

                            try {
                                // In full-screen mode only the trip-detail button is offered;
                                // without full-screen support, both are hidden.
                                if (StaticDeclarations.PIMShowMediaFullScreen) {
                                    ivMaxDisplay.setVisibility(View.GONE);
                                    ivFareSummary.setVisibility(View.VISIBLE);
                                } else {
                                    ivMaxDisplay.setVisibility(View.GONE);
                                    ivFareSummary.setVisibility(View.GONE);
                                }
                                isAutoFullScreen = true;
                                isMaxMinClicked = true;
                                StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;

                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:onClick:ivMaxDisplay] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                            }
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;

                    case R.id.btnToggleSlider:
                        // Toggles the strip: a visible strip is hidden directly, while a hidden
                        // one goes through mediaBottomSlider, which shows it and hides it again
                        // after 5 seconds.
                        if (horizontalScrollView.getVisibility() == View.VISIBLE) {
                            horizontalScrollView.setVisibility(View.GONE);
                            btnToggleSlider.setVisibility(View.VISIBLE);
                        } else if (!bottomMediaSliderList.isEmpty())
                            mediaBottomSlider();
                        ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        break;
                }
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sets which of video, image and web page is visible, in that argument order. It also hides
     * the volume bar and the arrow buttons, ties the speaker icon to the video, and shows the
     * close button with the page only when banners are on. It runs on the UI thread, so timer
     * tasks can call it.
     */
    private void showMedia(final int videoVisibility, final int imageVisibility, final int webSiteVisibility) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                try {
                    ivSpeaker.setVisibility(videoVisibility);
                    videoPlayer.setVisibility(videoVisibility);
                    verticalSeekBarWrapper.setVisibility(View.GONE);
                    webView.setVisibility(webSiteVisibility);

                    if (StaticDeclarations.AllowWebLinksBanner)
                        iv_close_WebSite.setVisibility(webSiteVisibility);
                    else
                        iv_close_WebSite.setVisibility(View.GONE);

                    btnBackward.setVisibility(View.GONE);
                    btnForward.setVisibility(View.GONE);
                    imgSlider.setVisibility(imageVisibility);
                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:showMedia] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                    StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                }
            });
    }

    /**
     * Sends message 200002 carrying this fragment to the activity's service messenger;
     * removeCallbackListener sends 200003 in onStop. Nothing is sent when the messenger is not
     * set.
     */
    private void addCallbackListener() {
        if (getActivity() != null) {
            try {
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 200002;
                    message.obj = HomeFragment.this;
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(message);
                }

            } catch (RemoteException e) {
                String err = "[Exception in HomeFragment:AddCallBackListener] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:AddCallBackListener\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:AddCallBackListener", Toast.LENGTH_LONG);
        }
    }

    /**
     * Counterpart of addCallbackListener, called from onStop with message 200003.
     */
    private void removeCallbackListener() {
        if (getActivity() != null) {
            try {
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 200003;
                    message.obj = HomeFragment.this;
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(message);
                }

            } catch (RemoteException e) {
                String err = "[Exception in HomeFragment:RemoveCallBackListener] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:RemoveCallBackListener\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:RemoveCallBackListener", Toast.LENGTH_LONG);
        }
    }


    /**
     * Mutes the music stream with ADJUST_MUTE on API 23 and later, and with setStreamMute before
     * that; the icon and the volume bar both show zero.
     */
    private void muteSpeaker() {
        if (getActivity() != null) {
            try {
                ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_off));
                seekBarVolume.setProgress(0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    StaticDeclarations.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                else
                    //noinspection deprecation
                    StaticDeclarations.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:muteSpeaker] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the volume bar, scaled to the stream's maximum. If the user muted earlier
     * (isMuteVolume) it mutes instead; otherwise it unmutes and shows the current level. In both
     * cases the bar's listener is attached and the bar is set to hide after 5 seconds.
     */
    private void unMuteSpeaker() {
        if (getActivity() != null) {
            try {
                verticalSeekBarWrapper.setVisibility(View.VISIBLE);
                seekBarVolume.setMax(StaticDeclarations.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                if (StaticDeclarations.isMuteVolume)
                    muteSpeaker();
                else {
                    ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_up));
                    seekBarVolume.setProgress(StaticDeclarations.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        StaticDeclarations.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    else
                        //noinspection deprecation
                        StaticDeclarations.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
                changeMediaVolume();
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:unMuteSpeaker] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Restarts the 5-second hide of the volume bar and attaches its listener. Each change sets the
     * music stream to the bar's value, and a value of 0 records mute, so the speaker icon and
     * isMuteVolume follow the bar. For example, a stream maximum of 15 gives a bar from 0 to 15.
     */
    private void changeMediaVolume() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    if (hideSeekBarVolumeTimerTask != null) {
                        hideSeekBarVolumeTimerTask.cancel();
                        hideSeekBarVolumeTimerTask = null;
                        hideSeekBarVolumeTimer.purge();
                    }

                    hideSeekBarVolumeTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> verticalSeekBarWrapper.setVisibility(View.GONE));
                            }
                        }
                    };
                    hideSeekBarVolumeTimer.schedule(hideSeekBarVolumeTimerTask, 5000);

                    seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            try {
                                StaticDeclarations.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                                seekBarVolume.setProgress(progress);
                                if (progress > 0) {
                                    StaticDeclarations.isMuteVolume = false;
                                    ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_up));
                                } else {
                                    StaticDeclarations.isMuteVolume = true;
                                    ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_off));
                                }
                            } catch (Exception e) {
                                String err = "[Exception in HomeFragment:changeMediaVolume:onProgressChanged] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            StaticFunctions.showToast("Media Volume onProgressChanged: " + seekBar.getProgress(), Toast.LENGTH_SHORT);
                        }
                    });
                } catch (Exception e) {
                    String err = "[Exception in HomeFragment:changeMediaVolume] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Ends the current item and moves on: it stops the video, clears its play time, advances the
     * counter and restarts the rotation, which wraps the counter if it has passed the end.
     */
    private void playNextMedia() {
        if (getActivity() != null) {
            try {
                stopVideo();
                isVideoPlaying = false;
                videoPlayTime = 0;
                mediaCounter++;
                startMediaSlider();
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:playNextMedia] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Reports a view only during a picked-up trip, and only for ids not yet confirmed in the
     * shared stats list, which is created here with mediaListCount capacity when needed.
     */
    private void sendMediaStats(final String mediaStatsID) {
        if (getActivity() != null) {
            try {
                if (StaticDeclarations.mediaStatsArrayList == null)
                    StaticDeclarations.mediaStatsArrayList = new ArrayList<>(mediaListCount);

                if (((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP")) {
                    if (StaticDeclarations.mediaStatsArrayList.size() < mediaInfoList.size()) {
                        for (int i = 0; i < StaticDeclarations.mediaStatsArrayList.size(); i++) {
                            if (StaticDeclarations.mediaStatsArrayList.get(i).equals(mediaStatsID)) {
                                return;
                            }
                        }

                        mediaStatsAPI(mediaStatsID);
                    } else {
                        for (int i = 0; i < StaticDeclarations.mediaStatsArrayList.size(); i++) {
                            if (StaticDeclarations.mediaStatsArrayList.get(i).equals(mediaStatsID)) {
                                return;
                            }
                        }

                        mediaStatsAPI(mediaStatsID);
                    }

                }
            } catch (Exception e) {
                String err = "[Exception in HomeFragment:sendMediaStats] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:sendMediaStats\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:sendMediaStats", Toast.LENGTH_LONG);
        }

    }

    /**
     * Sends request 34 with a view count of 1 for the id, and keeps the id in mediaIDTobeSent so
     * the reply can record it.
     */
    private void mediaStatsAPI(final String mediaStatsID) {
        if (getActivity() != null) {
            try {
                this.mediaIDTobeSent = mediaStatsID;
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("imageid", mediaStatsID);
                postParams.put("viewcount", "1");

                HttpVolleyRequests httpVolleyRequests = new HttpVolleyRequests(getActivity(), this);
                httpVolleyRequests.postHttp(34, postParams, false, 1);

            } catch (Exception e) {
                String err = "[Exception in HomeFragment:mediaStatsAPI] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("HomeFragment", err + "\n");
                StaticFunctions.showToast(err, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("HomeFragment", "Orphan Fragment:mediaStatsAPI\n");
            StaticFunctions.showToast("HomeFragment Orphan Fragment:mediaStatsAPI", Toast.LENGTH_LONG);
        }
    }
}
