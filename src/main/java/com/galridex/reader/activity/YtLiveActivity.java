/*
 * Plays a YouTube embed (video or live stream) for a course item in a WebView, shows a live chat
 * fragment beside it, and reports watch time to the server. onCreate reads the item from the
 * launching Intent, wires the views, chat fragment and WebView, then loads the embed URL. When the
 * page finishes, PlayerWebViewClient injects scripts that hide player elements and route the
 * video's play, pause and fullscreen-button events back through PlayerJsInterface. Play and
 * onResume start a one-minute tracking timer and, when allowed, a 15-second watermark timer; a
 * video pause and onPause report the partial time and cancel both.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;

import utils.AppPreferences;
import utils.AppUtils;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import chat.ChatFragment;

import network.ApiClient;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class YtLiveActivity extends AppCompatActivity implements ChatFragment.Listener, View.OnClickListener {
    /**
     * Replaced in onCreate by the ITEM_TITLE extra, which is null when that extra is absent.
     */
    private String itemTitle = "";

    private FrameLayout playerContainer;
    private TextView watermarkView;
    private WebView webView;
    private LinearLayout progressContainer;
    private LinearLayout chatContainer;
    private EditText messageInput;
    private LinearLayout dummyChatContainer;
    private LinearLayout titleContainer;
    private ImageView sendButton;
    private String chatToken;

    private RelativeLayout addMessageContainer;
    private ApplicationLevel applicationLevel;
    /**
     * CSS class names that PlayerWebViewClient hides and then removes after each page load. An
     * entry with spaces only matches elements carrying every listed class.
     */
    public ArrayList<String> hiddenClassNames = new ArrayList<>();

    /**
     * Set true in onCreate and not cleared in this class; it gates the tracking tick and the
     * back-press bookkeeping.
     */
    private boolean active = false;
    private boolean downloaded = false;
    private String itemId = "";
    private String courseId = "";
    /**
     * Shared by the timer thread and the pause-report thread, so sendWatchTime writes and posts it
     * under its own lock.
     */
    Map<String, String> timeUpdateParams = new HashMap<>();
    /**
     * Set before the completion post, so completion is posted at most once per activity instance,
     * even if that post fails.
     */
    private boolean completionSent = false;
    private boolean allowWatermark = true;
    private boolean isSample = false;
    private boolean completed = false;
    /**
     * Non-null only while tracking; created in startTracking, cancelled and nulled in
     * stopTracking.
     */
    Timer trackingTimer;
    Timer watermarkTimer;
    TimerTask watermarkTask;
    TimerTask trackingTask;
    /**
     * Keeps startTracking from scheduling a second set of timers; reportWatchTimeAsync reports
     * only while this is true.
     */
    private boolean tracking = false;
    private boolean live = true;
    /**
     * The chat is shown only when both liveChatAllowed and chatEnabled are true.
     */
    private boolean liveChatAllowed = true;
    private boolean chatEnabled = true;
    /**
     * Player height in pixels for portrait, recomputed in onCreate.
     */
    private int playerHeight = 200;
    /**
     * Start of the current counting window in milliseconds. It is reset by startTracking and by
     * each tracking tick, and read on a background thread by reportWatchTimeAsync.
     */
    long sessionStart = System.currentTimeMillis();
    private AppPreferences session;

    private void clearMessageInput() {
        messageInput.setText("");
    }

    /**
     * Acts only while the input has focus: clears it, hides the keyboard and swaps the input row
     * back for the placeholder row.
     */
    private void dismissChatInput() {
        if (messageInput.hasFocus()) {
            clearMessageInput();
            messageInput.clearFocus();
            hideKeyboard(messageInput);
            dummyChatContainer.setVisibility(View.VISIBLE);
            addMessageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called only on a fresh start, because after recreation the FragmentManager restores the
     * fragment itself. replace keeps a single fragment in chat_frame.
     */
    private void attachChatFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_ID", itemId);
        args.putString("ITEM_TITLE", itemTitle);
        args.putString("FNAME", session.getString("fname"));
        args.putString("CHAT_TOKEN", chatToken);
        fragment.setArguments(args);
        fragment.setListener(this);
        fragmentTransaction.replace(R.id.chat_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * A new TimerTask is built on each start because a TimerTask that was scheduled or cancelled
     * cannot be scheduled again. Timer runs it on its own thread, so the view work is posted to
     * the UI thread.
     */
    private void createWatermarkTask() {
        watermarkTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> showWatermark());
            }
        };
    }

    /**
     * Callback from ChatFragment. A blocked user loses the send button and can no longer type.
     */
    @Override
    public void onChatBlockedChanged(boolean blocked) {
        if (blocked) {
            sendButton.setVisibility(View.INVISIBLE);
            messageInput.setHint(applicationLevel.getLabel(R.string.chat_blocked_user_msg, "chat_blocked_user_msg"));
            messageInput.setEnabled(false);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            messageInput.setHint(applicationLevel.getLabel(R.string.enter_chat_hint, "enter_chat_hint"));
            messageInput.setEnabled(true);
        }
    }

    /**
     * Empty input is ignored. Line separators are removed before sending; for example, "hi\nthere"
     * becomes "hithere" where the separator is "\n". If no fragment is attached, the text is
     * cleared and dropped.
     */
    private void sendChatMessage() {
        String text = messageInput.getText().toString();
        if (text.equals("")) {
            return;
        }
        text = text.replaceAll(System.getProperty("line.separator"), "");
        clearMessageInput();
        ChatFragment f = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_frame);
        if (f != null) {
            f.sendMessage(text);
        }

    }

    private void hideWatermark() {
        watermarkView.setVisibility(View.INVISIBLE);
    }

    /**
     * Portrait keeps the player at playerHeight with the title below it, and the chat while it is
     * allowed and enabled. Landscape fills the screen with the player, hides the other views and
     * uses immersive mode.
     */
    private void applyOrientationLayout() {
        // The placeholder row is hidden in both orientations; only the real input row follows the
        // chat flags here.
        dummyChatContainer.setVisibility(View.GONE);
        int visibility = View.VISIBLE;
        // In portrait the player height is fixed to playerHeight. In landscape the player fills
        // the window.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight);
            playerContainer.setLayoutParams(params);
        } else {
            visibility = View.GONE;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerContainer.setLayoutParams(params);
        }
        titleContainer.setVisibility(visibility);
        // In landscape this is GONE whatever the flags are. In portrait it is VISIBLE only when
        // both chat flags are true.
        int chatVisibility = (liveChatAllowed && chatEnabled) ? visibility : View.GONE;
        chatContainer.setVisibility(chatVisibility);
        findViewById(R.id.divider).setVisibility(chatVisibility);
        addMessageContainer.setVisibility(chatVisibility);
    }

    /**
     * The chat part of the portrait branch of applyOrientationLayout, without touching the player
     * size or system UI flags.
     */
    private void applyPortraitChatLayout() {

        chatContainer.setVisibility((liveChatAllowed && chatEnabled) ? View.VISIBLE : View.GONE);
        addMessageContainer.setVisibility((liveChatAllowed && chatEnabled) ? View.VISIBLE : View.GONE);
        dummyChatContainer.setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility((liveChatAllowed && chatEnabled) ? View.VISIBLE : View.GONE);
    }

    /**
     * Both flags take the same value. In landscape, applyChatVisibility shows the placeholder row
     * rather than the input row.
     */
    @Override
    public void onChatAvailabilityChanged(boolean liveChat) {
        liveChatAllowed = liveChat;
        chatEnabled = liveChat;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyChatVisibility(chatEnabled);
        } else {
            applyPortraitChatLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        session = AppPreferences.getInstance(this);

        applicationLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        if (applicationLevel.isSecureScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_yt_live);

        getWindow().setStatusBarColor(getResources().getColor(R.color.black));

        // Integer 16:9 height from the screen width. A 1080 px width gives 1080*9/16 = 607; a 320
        // px width gives 180, which is raised to 200.
        playerHeight = getResources().getDisplayMetrics().widthPixels * 9 / 16;

        if (playerHeight < 200) {
            playerHeight = 200;
        }

        Intent intent = getIntent();

        active = true;

        downloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
        completed = intent.getBooleanExtra("IS_COMPLETED", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        String videoId = intent.getStringExtra("VIDEO_ID");
        live = intent.getBooleanExtra("IS_LIVE", false);
        chatToken = intent.getStringExtra("CHAT_TOKEN");
        liveChatAllowed = intent.getBooleanExtra("IS_LIVE_CHAT", true);
        itemTitle = intent.getStringExtra("ITEM_TITLE");

        playerContainer = findViewById(R.id.player_container);
        watermarkView = findViewById(R.id.debug_text_view);
        webView = findViewById(R.id.secondary_webview);
        progressContainer = findViewById(R.id.progress_container);

        chatContainer = findViewById(R.id.chat_container);
        ImageView chatProfilePic = findViewById(R.id.chat_profile_pic);
        messageInput = findViewById(R.id.input_message);
        dummyChatContainer = findViewById(R.id.dummy_chat_container);
        titleContainer = findViewById(R.id.title_container);
        TextView titleView = findViewById(R.id.live_class_title);
        addMessageContainer = findViewById(R.id.add_message_container);
        sendButton = findViewById(R.id.send_chat);

        titleView.setText(itemTitle);
        sendButton.setOnClickListener(this);
        dummyChatContainer.setOnClickListener(this);

        // After recreation the chat flags come from the saved state rather than the Intent.
        if (savedInstanceState != null) {
            live = savedInstanceState.getBoolean("is_live");
            chatEnabled = savedInstanceState.getBoolean("is_chat_enabled");
            liveChatAllowed = savedInstanceState.getBoolean("is_live_chat");
        } else {
            attachChatFragment();
        }

        // load profile picture
        Glide.with(this)
                .load(ApiClient.getBaseUrl() + "profile/"
                        + applicationLevel.getUserId() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(chatProfilePic);

        // Sample items get no watermark text. Without a stored phone the text is plain; with one,
        // the phone and watermark text become two HTML lines.
        if (!isSample) {
            String userMobile = session.getString("phone");
            if (userMobile.isEmpty()) {
                watermarkView.setText(session.getWatermarkText());
            } else {
                String htmlString = "<p>" + userMobile + "<br>" + session.getWatermarkText() + "</p>";
                watermarkView.setText(Html.fromHtml(htmlString));
            }
        }

        // Applied in PlayerWebViewClient.onPageFinished.
        hiddenClassNames.add("ytp-chrome-top-buttons");
        hiddenClassNames.add("ytp-title");
        hiddenClassNames.add("ytp-youtube-button ytp-button yt-uix-sessionlink");
        hiddenClassNames.add("ytp-button ytp-endscreen-next");
        hiddenClassNames.add("ytp-button ytp-endscreen-previous");
        hiddenClassNames.add("ytp-show-cards-title");
        hiddenClassNames.add("ytp-endscreen-content");
        hiddenClassNames.add("ytp-chrome-top");
        hiddenClassNames.add("ytp-ce-covering-overlay");
        hiddenClassNames.add("ytp-share-button");
        hiddenClassNames.add("ytp-watch-later-button");
        hiddenClassNames.add("ytp-pause-overlay");
        hiddenClassNames.add("ytp-ce-element");
        hiddenClassNames.add("ytp-ce-channel");
        hiddenClassNames.add("ytp-ce-channel-this");
        hiddenClassNames.add("ytp-ce-bottom-right-quad");
        hiddenClassNames.add("ytp-ce-size-1280");

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Lets the autoplay=1 embed start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUserAgentString("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:50.0) Gecko/20100101 Firefox/50.0");
        webSettings.setAllowContentAccess(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView, since the embed page can load content
        // from other origins.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The renderer keeps bound priority while the view is visible and waives it when the view
        // is not; this API exists only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        PlayerJsInterface playerJsInterface = new PlayerJsInterface();

        // The scripts injected in onPageFinished call JsInterface by this exact name.
        webView.addJavascriptInterface(playerJsInterface, "JsInterface");

        webView.setWebViewClient(new PlayerWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Sizes the player for the current orientation before the page starts loading.
        applyOrientationLayout();

        webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
    }

    /**
     * Each tick runs on the timer thread and sends a fixed 60 seconds, then moves sessionStart up
     * so a later pause reports only the remainder. Example: play at 0 s, the tick at 60 s sends
     * 60, a pause at 85 s reports 25.
     */
    public void createTrackingTask() {
        trackingTask = new TimerTask() {
            @Override
            public void run() {
                if (isSample) {
                    return;
                }
                if (active) {
                    runOnUiThread(() -> sessionStart = System.currentTimeMillis());
                    sendWatchTime(60);
                }
            }
        };
    }

    /**
     * When the chat is on, this shows the placeholder row; the input row appears only after the
     * placeholder is tapped.
     */
    public void applyChatVisibility(boolean visible) {
        chatEnabled = visible;
        chatContainer.setVisibility(liveChatAllowed && chatEnabled ? View.VISIBLE : View.GONE);
        if (liveChatAllowed && chatEnabled) {
            addMessageContainer.setVisibility(View.GONE);
            dummyChatContainer.setVisibility(View.VISIBLE);
        } else {
            addMessageContainer.setVisibility(View.GONE);
            dummyChatContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Each javascript: URL passed to loadUrl runs in the currently loaded page.
     */
    private class PlayerWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            // Adds a style element that hides the branding, context menu, popups and end-screen
            // items and keeps the settings button inline.
            view.loadUrl("javascript:(function() {" + "document.head.insertAdjacentHTML('beforeend', '" + "<style>" + ".branding-img-container," + ".ytp-contextmenu," + ".ytp-generic-popup," + ".ytp-youtube-button, .ytp-endscreen-previous, .ytp-endscreen-next, .ytp-endscreen-content {" + "display: none !important;" + "} " + ".ytp-settings-button {" + "display: inline !important;" + "}" +
                    "</style>" +
                    "')" + "})()");

            // Script errors stay inside the page, so this catch only sees exceptions raised on the
            // Java side.
            try {
                for (String className : hiddenClassNames) {
                    // The first call hides the first match; the second removes every match from
                    // the DOM.
                    view.loadUrl("javascript:(function() { document.getElementsByClassName('" + className + "')[0].style.display='none'; })()");
                    view.loadUrl("javascript:(function() { var elements = document.getElementsByClassName('" + className + "');while(elements.length > 0){elements[0].parentNode.removeChild(elements[0]);} })()");
                }
            } catch (Exception ex) {
                Log.e("error player", ex.toString());
            }
            // Restores the settings and fullscreen buttons after the hiding pass.
            view.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-button ytp-settings-button')[0].style.display='inline'; })()");
            view.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-fullscreen-button ytp-button')[0].style.display='inline'; })()");
            // The fullscreen button's onclick calls changeOrientation.
            view.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-fullscreen-button')[0].onclick = function(e){JsInterface.changeOrientation();}; })()");
            // Pause and play on the main video element drive tracking through PlayerJsInterface.
            view.loadUrl("javascript:(function() { document.getElementsByClassName('html5-main-video')[0].addEventListener('pause', function(e){JsInterface.onPause();}); })()");
            view.loadUrl("javascript:(function() { document.getElementsByClassName('html5-main-video')[0].addEventListener('play', function(e){JsInterface.onPlay();}); })()");

            // The page is shown only after the scripts are queued, and it is hidden again in
            // onPageStarted.
            view.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressContainer.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Places the watermark at a random spot for five seconds. With a 1080 px width the left margin
     * is 0–539. The top margin is 0–159 in portrait; in landscape with a 1080 px height it is
     * 340–689. A negative top margin becomes 10.
     */
    public void showWatermark() {
        Random random = new Random();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int leftMargin = random.nextInt(displayWidth / 2);
        int displayHeight = metrics.heightPixels;
        int topMargin;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topMargin = random.nextInt(160);
        } else {
            topMargin = displayHeight / 2 - 200;
            topMargin += random.nextInt(350);
        }
        if (topMargin < 0) {
            topMargin = 10;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(leftMargin, topMargin, 0, 0);
        watermarkView.setLayoutParams(lp);
        watermarkView.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        // Runs on the UI thread through runOnUiThread, so this Handler posts the hide back to the
        // UI thread. With the 15-second timer, the mark is visible for 5 of every 15 seconds.
        handler.postDelayed(() -> hideWatermark(), 5000);
    }

    /**
     * Does nothing if already tracking. Called from onResume on the UI thread and from the video's
     * play event on the WebView's script-bridge thread. The first watch-time tick comes after 60 s
     * and the first watermark after 15 s.
     */
    public void startTracking() {
        if (tracking || isSample) {
            return;
        }
        tracking = true;
        trackingTimer = new Timer();
        sessionStart = System.currentTimeMillis();
        createTrackingTask();
        trackingTimer.schedule(trackingTask, 60000, 60000);
        if (allowWatermark) {
            watermarkTimer = new Timer();
            createWatermarkTask();
            watermarkTimer.schedule(watermarkTask, 15000, 15000);
        }
    }

    /**
     * Clears the flag even for samples. Cancelling stops future runs but not a tick that is
     * already running.
     */
    public void stopTracking() {
        tracking = false;
        if (isSample) {
            return;
        }
        if (trackingTimer != null) {
            trackingTimer.cancel();
            trackingTimer = null;
        }
        if (watermarkTimer != null) {
            watermarkTimer.cancel();
            watermarkTimer = null;
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * WebView calls these methods on a background thread, not the UI thread.
     */
    private class PlayerJsInterface {
        @JavascriptInterface
        public void changeOrientation() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                YtLiveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                YtLiveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @JavascriptInterface
        public void onPause() {
            reportWatchTimeAsync();
            stopTracking();
        }

        @JavascriptInterface
        public void onPlay() {
            startTracking();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Re-lays out the player, title and chat for the new orientation.
        applyOrientationLayout();
    }

    /**
     * Runs off the UI thread, from the timer thread or an AsyncTask. With no network the time is
     * dropped. Exceptions from either post are printed and swallowed.
     */
    private void sendWatchTime(int time) {
        if (AppUtils.isNetworkAvailable(this)) {
            try {
                // Skipped for items already completed; otherwise the first report also marks the
                // item completed.
                if (!completed && !completionSent) {
                    completionSent = true;
                    ApiClient.post("/courses/" + courseId + "/videos/" + itemId + "/completed", new HashMap<>());
                }

                // The same map is reused on every call, and each call overwrites all three keys,
                // one call at a time (a timer tick and the report on pause run on other threads).
                synchronized (timeUpdateParams) {
                    timeUpdateParams.put("itemId", itemId);
                    timeUpdateParams.put("time", String.valueOf(time));
                    timeUpdateParams.put("apiVersion", "2");
                    ApiClient.post("/courses/" + courseId + "/time/update", timeUpdateParams);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Converts the open window to whole seconds, truncating; for example 85,400 ms sends 85. The
     * request runs on the thread pool, off the UI thread.
     */
    private void reportWatchTimeAsync() {
        if (isSample || !tracking) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long sessionEnd = System.currentTimeMillis();

                int watchTime = (int) ((sessionEnd - sessionStart) / 1000);

                sendWatchTime(watchTime);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    @Override
    public void onBackPressed() {
        if (this.active && !isSample) {
            if (completionSent) {
                CourseTocActivity2.refreshNeeded = true;
            }

            if (this.downloaded) {
                session.markItemCompleted(this.courseId, itemId);
            }
        }
        stopTracking();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            this.notifyAll();
        }
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        stopTracking();
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Pauses the page's media and scripts while the activity is not in the foreground.
            webView.onPause();
        }
        // Reports the partial minute since the last tick before the timers are cancelled. Once the
        // video's pause stopped tracking, that pause has reported it and nothing more is counted.
        reportWatchTimeAsync();
        stopTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTracking();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the chat and live flags are saved. The rest of the state is rebuilt from the Intent
        // in onCreate.
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_live", live);
        outState.putBoolean("is_live_chat", liveChatAllowed);
        outState.putBoolean("is_chat_enabled", chatEnabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.thumbnail:
            case R.id.timer_view:
                if (chatEnabled) {
                    dismissChatInput();
                }
                break;
            case R.id.dummy_chat_container:
                // Swaps the placeholder row for the real input row and focuses it.
                dummyChatContainer.setVisibility(View.GONE);
                addMessageContainer.setVisibility(View.VISIBLE);
                messageInput.requestFocus();
                break;
            case R.id.send_chat:
                sendChatMessage();
                break;
        }
    }
}
