/*
 * Shows one course PDF in a horizontally paged viewer and tracks reading around it. onCreate reads
 * the intent extras and wires the toolbar, watermarks and seek bar. It then loads the document
 * from a content URI as bytes or from a file path, using a password from the extras or from
 * CourseDecryptManager. Page-change callbacks feed the 1-based currentPage, which the page label,
 * seek bar, watermark and bookmark icon all read. Bookmarks and the discussion count load on
 * AsyncTasks that write fields the UI thread later reads. A one-minute Timer reports reading time,
 * and Next/Prev send an OPEN_COURSE_ITEM local broadcast and finish the activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.utility.CourseDecryptManager;

import common.DebugLog;
import common.ProgressSyncTask;
import utils.AppUtils;
import utils.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.mycourses.ReaderState;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.github.barteksc.pdfviewer.util.FitPolicy;
import listeners.CourseItemListener;
import network.ApiClient;
import network.ApiResponse;

/**
 * As a CourseItemListener, the activity receives loading, error, no-internet and item-finished
 * callbacks, which drive the progress bar and can close this item.
 */
public class CoursePdfPlayerActivity extends AppCompatActivity implements CourseItemListener {

	private PDFView pdfView;
	private String filePath = "";
	/**
	 * Passed to the PDF loader, except for file paths containing "open_book", which are opened
	 * without a password.
	 */
	String password = "";
	String itemTitle =  "";
	private AppCompatSeekBar seekBar;
	private LinearLayout toolbarContainer;
	private LinearLayout bottomContainer;
	/**
	 * From IS_COMPLETED. When true, as for samples and untracked course types, Next only navigates
	 * and sends no progress.
	 */
	private boolean isCompleted = false;
	/**
	 * Set once this item's progress is recorded, by onItemFinished or an offline completion, so
	 * that onPause stops reporting time.
	 */
	private boolean itemFinished = false;
	private boolean allowDiscussion = true;
	/**
	 * The requested toolbar state. It flips at once, while the slide animation still runs.
	 */
	public boolean toolbarVisible = true;
	public boolean isSample = false;
	private ProgressBar progressBar;
	private TextView pageNumberView;
	/**
	 * Set to true whenever the FROM_NOTIFICATION extra is present, whatever its value. It changes
	 * how the path and password are found and makes Next/Prev act like Back.
	 */
	public boolean fromNotification = false;
	private String courseType;
	private boolean isDownloaded;
	private MenuItem bookmarkMenuItem;
	private boolean isItemDownloadable = false;
	/**
	 * From ALLOW_WATER_MARK. It enables the randomly placed watermark, which moves on every page
	 * change.
	 */
	private boolean showWatermark = false;
	/**
	 * From the pdfFixedWatermark preference. It shows the fixed watermark on every fifth page.
	 */
	private boolean fixedWatermark = false;
	private String itemId = "";
	private TextView waterMarkView;
	private TextView fixedWaterMarkView;
	private AppPreferences prefs;
	private String courseId = "";
	private int discussionCount = 0;
	private ApplicationLevel appLevel;
	/**
	 * onCreate overwrites this from BOOKMARK_SUPPORT, which defaults to false. It is cleared when
	 * offline or when the bookmark load fails.
	 */
	private boolean bookmarkSupport = true;
	/**
	 * When set, any bookmark action raises ReaderState.bookmarksChanged.
	 */
	private boolean fromBookmarks = false;

	/**
	 * The overlay's visibility also records whether the current page counts as bookmarked. The
	 * menu handler, showToolbar and onPrepareOptionsMenu read it instead of the map.
	 */
	private ImageView bookmarkImage;

	/**
	 * Kept so that a new delete or add cancels the previous task before it posts its result.
	 */
	private DeleteBookmarkTask deleteBookmarkTask;
	private AddBookmarkTask addBookmarkTask;

	/**
	 * Bookmarks keyed by 1-based page number. The map is null until the first successful load, and
	 * at most one bookmark is held per page.
	 */
	private Map<Integer, BookmarkEntity> bookmarks;
	private ProgressSyncTask syncTask;
	private ViewStub notesStub;
	/**
	 * Inflated from notesStub on the first call to showNoteEditor and reused after that.
	 */
	private View notesView;
	/**
	 * Decides whether the print_pdf menu item is shown.
	 */
	private boolean allowDownload;

	/**
	 * Gives the id of the bookmark on currentPage. It returns null when the map has not loaded or
	 * the page has no entry, for example while that page's add request is still in flight.
	 */
	private String getCurrentBookmarkId(){
		if(bookmarks!=null && bookmarks.containsKey(currentPage)){
			return bookmarks.get(currentPage).getId();
		}else{
			return null;
		}
	}
	/**
	 * Gives the notes of the current page's bookmark. It returns "" rather than null, so the
	 * delete dialog can test isEmpty to choose its layout.
	 */
	private String getCurrentBookmarkNotes(){
		if(bookmarks!=null && bookmarks.containsKey(currentPage)){
			return bookmarks.get(currentPage).getNotes();
		}else{
			return "";
		}
	}

	/**
	 * Fetches every bookmark for this course and PDF, then refills the shared map on the
	 * background thread. The string result "true" or "false" is read in onPostExecute.
	 */
	private class LoadBookmarksTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... voids) {

			String result = "false";

			// Gives a response object even when the request throws. The status check below then
			// reads this default instead of a null.
			ApiResponse resp = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
			Map<String, String> params = new HashMap<String, String>();

			params.put("courseId", courseId);
			params.put("pdfId", itemId);

			try {
				resp = ApiClient.get("bookmark/pdf/page/getAllByPdfId", params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(resp.getStatusCode() == 200){
				try {
					JSONArray array = new JSONArray(resp.getBody());

					// Clears and refills an existing map rather than replacing it, so the map
					// object others hold stays the same.
					if(bookmarks!=null){
						bookmarks.clear();
					}else{
						bookmarks = new HashMap<Integer, BookmarkEntity>();
					}

					// The server's timestamp pattern has a literal 'Z'. The zone is set to UTC
					// explicitly, because the pattern matches that letter and does not parse it as
					// a zone.
					SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					dt.setTimeZone(TimeZone.getTimeZone("UTC"));

					for(int i=0;i<array.length();i++)  {
						JSONObject jsonObject = array.getJSONObject(i);
						BookmarkEntity be = new BookmarkEntity();
						be.setId(jsonObject.getString("_id"));
						be.setNotes(jsonObject.getString("notes"));
						be.setPageNumber(jsonObject.getInt("pdfPage"));
						// createdDate arrives as a nested object whose "$date" field holds the
						// timestamp string.
						be.setCreatedDate(AppUtils.parseDate(jsonObject.getJSONObject("createdDate").getString("$date"), dt));

						// Keyed by pdfPage. If two entries share a page, the later one in the
						// array replaces the earlier.
						bookmarks.put(jsonObject.getInt("pdfPage"), be);
					}

					// Reached only when every element parsed. A JSONException part way through
					// returns "false", but the map keeps the entries already added.
					result = "true";

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A failed load turns bookmark support off for the session, so showToolbar and
			// onPrepareOptionsMenu stop changing the bookmark icon.
			if(result.equalsIgnoreCase("false")){
				bookmarkSupport = false;
			}else if(result.equalsIgnoreCase("true")){
				// currentPage is 1-based, so it must lie in 1..pageCount before the icon is
				// refreshed. Later page-change callbacks refresh it in any case.
				if(pdfView!=null && currentPage > 0 && currentPage <= pdfView.getPageCount()){
					updateBookmarkIcon(currentPage);
				}
			}
		}
	}

	/**
	 * Posts a new bookmark with the note text in params[0], for the page captured when the task
	 * was built.
	 */
	private class AddBookmarkTask extends AsyncTask<String, Void, String>{

		// The page is taken on the UI thread when the note is submitted.
		int page = currentPage;

		@Override
		protected String doInBackground(String... params) {

			String result = null;

			BookmarkEntity entity = new BookmarkEntity();

			// Formats the current time in the server's pattern and parses it back through
			// AppUtils.parseDate, so the local entity's date goes through the same parsing as
			// loaded ones.
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			dt.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();

			ApiResponse resp = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);

			Map<String , String> apiParams = new HashMap<String , String>();
			apiParams.put("courseId", courseId);
			apiParams.put("pdfId", itemId);
			// The page goes as a decimal string; page 7 becomes "7".
			apiParams.put("pdfPage", "" + page);
			apiParams.put("notes", params[0]);

			entity.setCreatedDate(AppUtils.parseDate(dt.format(date), dt));
			entity.setNotes(params[0]);
			entity.setPageNumber(page);

			try {
				resp = ApiClient.post("bookmark/pdf/page/add", apiParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(resp.getStatusCode() == 200){
				try {
					JSONObject jsonObject = new JSONObject(resp.getBody());

					// The bookmark goes into the map only when the server answers "response": true
					// and returns an id. Any other outcome gives a null result and the error
					// toast. The map is changed on the UI thread, and only if the bookmarks have loaded.
					if(jsonObject.optBoolean("response", false)){
						entity.setId(jsonObject.getString("id"));
						runOnUiThread(() -> { if(bookmarks!=null) bookmarks.put(page, entity); });
						result = "true";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String toastMessage;

			// A null result covers every failure: a thrown request, a non-200 status, a parse
			// error or a false "response".
			if(result == null){
				toastMessage = appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong");
			}else {
				toastMessage = appLevel.getLabel(R.string.bookmark_added, "bookmark_added");
			}

			Toast.makeText(CoursePdfPlayerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The Boolean parameter chooses between clearing only the note (bookmark/delNote) and deleting
	 * the whole bookmark (bookmark/delete).
	 */
	private class DeleteBookmarkTask extends AsyncTask<Boolean, Void, String>{

		boolean deleteNote = false;
		// The page and its bookmark are taken on the UI thread when the delete is confirmed.
		int page = currentPage;
		/**
		 * Read when the task is built. If the page has no known bookmark, doInBackground returns
		 * "false" without sending a request.
		 */
		String bookmarkId = getCurrentBookmarkId();

		@Override
		protected String doInBackground(Boolean... params) {

			deleteNote = params[0];

			String result = "false";

			ApiResponse resp = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);

			Map<String , String> apiParams = new HashMap<String , String>();

			if(bookmarkId == null)
				return result;

			apiParams.put("id", bookmarkId);

			try {
				if(deleteNote){
					resp = ApiClient.post("bookmark/delNote", apiParams);
				}else{
					resp = ApiClient.post("bookmark/delete", apiParams);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Any 200 counts as success. The body is not checked, unlike in AddBookmarkTask.
			if(resp.getStatusCode() == 200){
				result = "true";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String msg;

			// Changes the map entry for the captured page, not currentPage, since the reader may
			// have turned pages while the request ran.
			if(result.equalsIgnoreCase("true")){
				if(deleteNote){
					bookmarks.get(page).setNotes("");
					msg = appLevel.getLabel(R.string.note_removed, "note_removed");
				}else{
					bookmarks.remove(page);
					msg = appLevel.getLabel(R.string.bookmark_removed_msg, "bookmark_removed_msg");
				}
			}else{
				// Undoes the optimistic hide done by the confirm handlers, showing the bookmarked
				// icon again.
				bookmarkImage.setVisibility(View.VISIBLE);
				bookmarkMenuItem.setIcon(R.drawable.bookmark_gold_24dp);
				msg = appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong");
			}

			Toast.makeText(CoursePdfPlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Syncs the overlay and menu icon with the map for a 1-based page. If the map has not loaded,
	 * only the overlay is hidden and the menu icon is left unchanged.
	 */
	public void updateBookmarkIcon(int page){
		if(bookmarks == null){
			bookmarkImage.setVisibility(View.GONE);
			return;
		}

		if(bookmarks.containsKey(page)){
			bookmarkImage.setVisibility(View.VISIBLE);
			bookmarkMenuItem.setIcon(R.drawable.bookmark_gold_24dp);
		}else{
			bookmarkImage.setVisibility(View.GONE);
			bookmarkMenuItem.setIcon(R.drawable.bookmark_white_24dp);
		}
	}

	/**
	 * Slides the toolbar up and the bottom bar down by their own heights over 200 ms, then sets
	 * them INVISIBLE when the animation ends. TranslateAnimation does not keep its end position.
	 * The early return stops a second hide from replaying the slide.
	 */
	public void hideToolbar(){
		if (getSupportActionBar() != null) {

			if(toolbarContainer.getVisibility() == View.INVISIBLE)
				return;

			Animation animation = new TranslateAnimation(0, 0, 0, -toolbarContainer.getHeight());
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					toolbarContainer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			toolbarContainer.startAnimation(animation);

			animation = new TranslateAnimation(0, 0, 0, bottomContainer.getHeight());
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The page number is hidden when the slide starts rather than when it ends, so
					// it does not ride the bottom bar down.
					pageNumberView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					seekBar.setVisibility(View.INVISIBLE);
					bottomContainer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			bottomContainer.startAnimation(animation);
		}
	}

	/**
	 * Places the watermark at a random spot on each call. On a 1080x1920 screen: width = 720 and
	 * limit1 = 22*1920/100 = 422, so limit2 = 1498. leftMargin falls in 0..719 and topMargin in
	 * 0..1497, then is raised to at least 422.
	 */
	public void updateWatermark(){
		if(showWatermark) {
			Random random = new Random();

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = 2 * metrics.widthPixels / 3;
			int height = metrics.heightPixels;

			int limit1 = 22 * height / 100;
			int limit2 = height - limit1;

			int leftMargin = random.nextInt(width);
			int topMargin = random.nextInt(limit2);

			if (topMargin < limit1) {
				topMargin = limit1;
			}

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(leftMargin, topMargin, 0, 0);
			waterMarkView.setLayoutParams(layoutParams);

			waterMarkView.setVisibility(TextView.VISIBLE);
		}

		// Runs even when showWatermark is false. currentPage % 5 == 1 shows the fixed watermark on
		// pages 1, 6, 11 and so on and hides it elsewhere.
		if(fixedWatermark && currentPage % 5==1){
			fixedWaterMarkView.setVisibility(TextView.VISIBLE);
		}else{
			fixedWaterMarkView.setVisibility(TextView.GONE);
		}
	}

	/**
	 * Takes a 0-based page, the seek bar's progress. Out-of-range values are ignored; otherwise
	 * the seek bar and viewer move together, with the jump animated.
	 */
	private void seekToPage(int page) {

		if(pdfView == null)
			return;

		if (page < 0 || page >= pdfView.getPageCount()) {
			return;
		}

		seekBar.setProgress(page);
		pdfView.jumpTo(page, true);
	}

	Timer timer;
	TimerTask timerTask;
	/**
	 * Start of the interval not yet reported. Each timer tick, startTimer and a tracked Next reset
	 * it.
	 */
	long lastTimeMillis = System.currentTimeMillis();

	/**
	 * Each tick sends a flat 60 seconds from the timer thread. It also posts a reset of
	 * lastTimeMillis to the UI thread, so that reset may land slightly after the send.
	 */
	public void createTimerTask(){
		timerTask = new TimerTask() {
			@Override
			public void run() {

				CoursePdfPlayerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lastTimeMillis = System.currentTimeMillis();
					}
				});

				sendTimeUpdate(60);
			}
		};
	}

	/**
	 * A new Timer is made on every start, because a cancelled java.util.Timer cannot schedule
	 * again. The first tick comes after 60 s and repeats every 60 s.
	 */
	public void startTimer(){
		if(isSample)
			return;

		timer = new Timer();
		lastTimeMillis = System.currentTimeMillis();
		createTimerTask();
		timer.schedule(timerTask, 60000, 60000);
	}

	/**
	 * Called from several paths, such as back, next, prev, pause, destroy and item finished. The
	 * null check makes repeated calls harmless.
	 */
	public void stopTimer(){
		if(isSample)
			return;

		if(timer!=null){
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Prefers the custom tab intent from AppUtils. Otherwise it sends ACTION_VIEW only if some app
	 * resolves it, and logs when none does. Any exception is printed and swallowed.
	 */
	private void openUri(String uri) {
		try {
			CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(this);

			if (customTabsIntent != null) {
				customTabsIntent.launchUrl(this, Uri.parse(uri));
			} else {
				Intent urlLink = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

				if (urlLink.resolveActivity(getPackageManager()) != null) {
					startActivity(urlLink);
				} else {
					DebugLog.log("CoursePdfPlayerActivity", "No activity found for URI: " + uri);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the soft keyboard with the notes view's window token before hiding the view.
	 */
	private void hideNotesView(){
		if(notesView!=null && notesView.getVisibility() == View.VISIBLE){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);

			notesView.setVisibility(View.GONE);
		}
	}

	public void toggleToolbar(){
		if(toolbarVisible){
			toolbarVisible = false;
			hideToolbar();
		}else{
			toolbarVisible = true;
			showToolbar();
		}
	}

	/**
	 * Slides both bars back in from the same offsets hideToolbar uses. Bars become visible at the
	 * start and the page number at the end, the reverse of the hide order.
	 */
	public void showToolbar(){

		if (getSupportActionBar() != null) {
			Animation animation = new TranslateAnimation(0, 0, -toolbarContainer.getHeight(), 0);
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					toolbarContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			toolbarContainer.startAnimation(animation);

			animation = new TranslateAnimation(0, 0, bottomContainer.getHeight(), 0);
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bottomContainer.setVisibility(View.VISIBLE);
					seekBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					pageNumberView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			bottomContainer.startAnimation(animation);

			// Brings the menu icon back in line with the overlay, since the icon may have been
			// changed while the bars were hidden.
			if(bookmarkSupport){
				if(bookmarkImage.getVisibility() == View.VISIBLE){
					bookmarkMenuItem.setIcon(R.drawable.bookmark_gold_24dp);
				}else{
					bookmarkMenuItem.setIcon(R.drawable.bookmark_white_24dp);
				}
			}
		}
	}

	/**
	 * Passes the item, course and sample flag to the discussion screen and uses the slide
	 * transition.
	 */
	private void openDiscussion(View v){
		Intent intent = new Intent(this, CourseItemDiscussionActivity.class);
		intent.putExtra("ITEM_ID", itemId);
		intent.putExtra("ITEM_TITLE", itemTitle);
		intent.putExtra("COURSE_ID", courseId);
		intent.putExtra("IS_SAMPLE", isSample);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appLevel = ApplicationLevel.getInstance();
		prefs = AppPreferences.getInstance(this);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
		// app-level secure-screen setting is on.
		if (appLevel.isSecureScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_course_pdf_player);

		Intent intent = getIntent();

		// Defaults to false, replacing the field's initial true whenever this extra is absent.
		bookmarkSupport = intent.getBooleanExtra("BOOKMARK_SUPPORT", false);

		itemId = intent.getStringExtra("ITEM_ID");
		courseId = intent.getStringExtra("COURSE_ID");
		isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
		isSample = intent.getBooleanExtra("IS_SAMPLE", false);
		showWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", false);
		fromBookmarks = intent.getBooleanExtra("FROM_BOOKMARKS", false);
		fixedWatermark = prefs.isSettingEnabled("pdfFixedWatermark", false);

		// GO_TO_PAGE is 1-based. A saved instance state read further down takes priority over it.
		if(intent.hasExtra("GO_TO_PAGE")){
			currentPage = intent.getIntExtra("GO_TO_PAGE", 1);
		}

		// Bookmarks come only from the server, so being offline turns the feature off before any
		// load is tried.
		if(!AppUtils.isNetworkAvailable(this))
		{
			bookmarkSupport = false;
		}

		// Starts before the views are looked up. Its onPostExecute touches pdfView, bookmarkImage
		// and bookmarkMenuItem only after the network round trip.
		if(bookmarkSupport){
			loadBookmarks();
		}

		pdfView = findViewById(R.id.pdfView);
		View separator = findViewById(R.id.view_seperator);

		TextView nxtItem = findViewById(R.id.next_item_label);
		TextView prevItem = findViewById(R.id.prev_item_label);
		waterMarkView = findViewById(R.id.water_mark_text_view);
		fixedWaterMarkView = findViewById(R.id.fixed_water_mark_text_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		bottomContainer = findViewById(R.id.bottom_container);
		toolbarContainer = findViewById(R.id.toolbar_container);

		bookmarkImage = findViewById(R.id.bookmark_image);
		seekBar = findViewById(R.id.pdf_reader_seek_bar);
		progressBar = findViewById(R.id.progress_bar);
		pageNumberView = findViewById(R.id.pageNumber);
		// Starts hidden even though the toolbar starts visible. It shows only after a later
		// showToolbar finishes its slide.
		pageNumberView.setVisibility(View.INVISIBLE);
		notesStub = findViewById(R.id.stub_notes);

		fixedWaterMarkView.setVisibility(TextView.GONE);
		// The fixed watermark's text is the "referCode" preference.
		fixedWaterMarkView.setText(prefs.getString("referCode"));

		// The value saved by onSaveInstanceState is already 1-based, so it is used as is.
		if(savedInstanceState!=null){
			currentPage = savedInstanceState.getInt("current_page");
		}

		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// ALLOW_DISCUSSION is read only when present; otherwise the field's default of true
		// stands.
		if (intent.hasExtra("ALLOW_DISCUSSION"))
			allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true);

		if (intent.hasExtra("FROM_NOTIFICATION"))
			fromNotification = true;

		courseType = intent.getStringExtra("COURSE_TYPE");

		String index = intent.getStringExtra("INDEX");
		isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);

		// The same three-way test as onNextClicked decides whether Next only navigates or also
		// completes the item.
		if(isCompleted || isSample || AppUtils.isUntrackedCourseType(courseType)){
			nxtItem.setText(appLevel.getLabel(R.string.next_item, "next_item"));
		}else{
			nxtItem.setText(appLevel.getLabel(R.string.complete_and_continue, "complete_and_continue"));
		}

		prevItem.setText(appLevel.getLabel(R.string.prev_item, "prev_item"));

		if (isSample) {
			prevItem.setVisibility(View.INVISIBLE);

			separator.setVisibility(View.INVISIBLE);
			nxtItem.setVisibility(View.INVISIBLE);

		} else {

			// Only an INDEX of "first" hides Prev and its separator; any other value keeps them.
			if (index.equals("first")) {
				prevItem.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
			}
		}

		nxtItem.setOnClickListener(this::onNextClicked);

		prevItem.setOnClickListener(this::onPrevClicked);

		// An empty pdfWatermarkColor setting falls back to a fixed grey.
		String wmColor = prefs.getSetting("pdfWatermarkColor");

		if(wmColor.isEmpty()){
			wmColor = "#5d5d5d";
		}

		// With an error message, only the dialog is shown. The return skips loading the PDF, the
		// seek-bar listener and the discussion count, and OK then leaves through onBackPressed.
		if (intent.hasExtra("ERROR_MESSAGE")) {

			new AlertDialog.Builder(this)
					.setMessage(intent.getStringExtra("ERROR_MESSAGE"))
					.setCancelable(true)
					.setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), this::onErrorDialogOk)
					.show();
			return;

		} else {

			// The watermark appears only for logged-in users. A non-empty phone goes on its own
			// line above the watermark text through HTML <br>.
			if (prefs.isLoggedIn() ) {
				String phone = prefs.getString("phone");

				if(phone.isEmpty()){
					waterMarkView.setText(prefs.getWatermarkText());
				}else{
					String text = "<p>" + phone + "<br>" + prefs.getWatermarkText() + "</p>";
					waterMarkView.setText(Html.fromHtml(text));
				}

				waterMarkView.setTextColor(Color.parseColor(wmColor));

				updateWatermark();
			}

			itemTitle = intent.getStringExtra("TITLE");

			getSupportActionBar().setTitle(itemTitle);

			if (intent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
				isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
			}

			// From a notification, an empty PASS means the password, download permission and path
			// all come from CourseDecryptManager, built from COURSE_PATH. Otherwise the extras are
			// used, and an empty PATH falls back to courseDirectory/storageFolder/<itemId>.pdf.
			if (fromNotification) {

				password = intent.getStringExtra("PASS");

				if (password.isEmpty()) {
					CourseDecryptManager cdm = CourseDecryptManager.fromPath(courseId, intent.getStringExtra("COURSE_PATH"));

					password = cdm.getPassword(itemId);
					allowDownload = cdm.isDownloadAllowed(itemId);
					filePath = cdm.getFilePath(itemId);

				} else {
					filePath = intent.getStringExtra("PATH");
					allowDownload = intent.getBooleanExtra("ALLOW_DOWNLOAD", false);

					if (filePath.isEmpty()) {
						filePath = prefs.getCourseDirectory(courseType) + "/" + appLevel.getStorageFolder() + "/" + itemId + ".pdf";
					}
				}
			} else {
				password = intent.getStringExtra("PASS");
				filePath = intent.getStringExtra("PATH");
				allowDownload = intent.getBooleanExtra("ALLOW_DOWNLOAD", false);
			}

			try {
				// A content URI is read fully into memory and loaded from bytes. The bytes are
				// copied before load(), so closing the descriptor in finally does not affect
				// rendering.
				if (filePath.startsWith("content")) {


					ParcelFileDescriptor parcelFileDescriptor = null;
					try {
						parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(filePath), "rw");

						FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
						byte[] pdfBytes = IOUtils.toByteArray(fis);

						// defaultPage is 0-based, so currentPage - 1 is passed; GO_TO_PAGE 5 opens
						// index 4.
						pdfView.fromBytes(pdfBytes)
								.password(password)
								.enableDoubletap(true)
								.swipeHorizontal(true)
								.enableAntialiasing(true)
								.swipeHorizontal(true)
								.pageSnap(true)
								.autoSpacing(true)
								.pageFling(true)
								.defaultPage(currentPage - 1)
								.enableAntialiasing(true)
								.enableAnnotationRendering(true)
								.pageFitPolicy(FitPolicy.WIDTH)
								.linkHandler(this::onContentLinkTapped)
								.onPageChange(this::onContentPageChanged)
								.onTap(this::onContentTapped)
								.load();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						IOUtils.closeQuietly(parcelFileDescriptor);
					}


				} else {
					PDFView.Configurator configurator = pdfView.fromFile(new File(filePath));


					// Paths containing "open_book" are opened without a password, and the print
					// action shares these same files directly.
					if (!filePath.contains("open_book")) {
						configurator.password(password);
					}

					configurator.enableDoubletap(true)
							.swipeHorizontal(true)
							.enableAntialiasing(true)
							.swipeHorizontal(true)
							.pageSnap(true)
							.autoSpacing(true)
							.pageFling(true)
							.defaultPage(currentPage - 1)
							.enableAntialiasing(true)
							.enableAnnotationRendering(true)
							.pageFitPolicy(FitPolicy.WIDTH)
							.linkHandler(this::onFileLinkTapped)
							.onPageChange(this::onFilePageChanged)
							.onTap(this::onFileTapped)
							.load();


				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// While dragging, only currentPage and the label follow the thumb. The viewer jumps once,
		// when the thumb is released.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					updatePageIndicator(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekToPage(seekBar.getProgress());
			}
		});

		// The discussion badge is fetched only when logged in, online and discussion is allowed.
		if (prefs.isLoggedIn() && AppUtils.isNetworkAvailable(this) && allowDiscussion) {
			loadDiscussionCount();
		}
	}

	/**
	 * 1-based page shared by the bookmark, watermark and label code. It starts at 1 until an
	 * intent extra, a saved state or a page change sets it.
	 */
	private int currentPage = 1;

	/**
	 * Restarts the minute timer and sets keep-screen-on again, both of which onPause turned off.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startTimer();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sends the seconds since the last minute tick, so together with the flat 60 s ticks the
		// reported total follows the real time on the page.
		reportTimeSpent();
		stopTimer();
		// Keep-screen-on is cleared here and set again in onResume.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The viewer's page is 0-based, so 1 is added to match currentPage.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pdfView != null) {
			outState.putInt("current_page", pdfView.getCurrentPage() + 1);
		}
	}

	/**
	 * Turns the viewer's 0-based page into the 1-based currentPage before the null check, so the
	 * field updates even without a viewer. Page index 0 of 12 shows "1 / 12".
	 */
	private void updatePageIndicator(int page){
		currentPage = page + 1;

		if(pdfView == null)
			return;

		String label = String.format("%d / %d", currentPage, pdfView.getPageCount());
		pageNumberView.setText(label);
		updateBookmarkIcon(currentPage);
	}


	Map<String, String> apiParams = new HashMap<String, String>();

	/**
	 * Offline, the seconds are added to the item's stored time and, for non-samples, to the
	 * course's stored time. Online, they are posted to the course's time/update endpoint with
	 * apiVersion "2".
	 */
	private synchronized void sendTimeUpdate(int seconds){
		if(!AppUtils.isNetworkAvailable(this)){
			prefs.addItemTime(courseId, itemId, seconds);
			if(!isSample)
				prefs.addCourseTime(courseId, seconds);
		}else{
			// apiParams is a single field reused for every update, so each call overwrites the
			// same three keys. The timer thread and the pool both send, so the method is synchronized.
			apiParams.put("itemId", itemId);
			apiParams.put("time", String.valueOf(seconds));
			apiParams.put("apiVersion", "2");
			try {
				ApiClient.post("/courses/" + courseId + "/time/update", apiParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skipped for samples and for items already finished. The elapsed time is worked out on the
	 * pool thread when the task runs and rounded down to whole seconds, so 59.9 s becomes 59.
	 */
	private void reportTimeSpent(){

		if (isSample)
			return;

		if(itemFinished)
			return;

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				long seconds = (System.currentTimeMillis() - lastTimeMillis)/1000;
				sendTimeUpdate((int) seconds);

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
		bookmarkMenuItem = menu.findItem(R.id.bookmark);
		// Other methods use the bookmark item and expect the menu to have been created first.
		bookmarkMenuItem.setVisible(bookmarkSupport);

		return true;
	}

	/**
	 * When the notes editor is open, back only hides it. When this is the last activity in the
	 * task, the table of contents opens before the default back handling.
	 */
	@Override
	public void onBackPressed() {

		if(notesView!=null && notesView.getVisibility()==View.VISIBLE){
			notesView.setVisibility(View.GONE);
			return;
		}

		stopTimer();

		if (AppUtils.isLastActivityInStack(this)) {
			openTableOfContents();
		}

		super.onBackPressed();
	}

	/**
	 * Runs again after invalidateOptionsMenu, which loadDiscussionCount calls, so the badge shows
	 * the fetched count when above zero. The click listener sits on the action view because clicks
	 * on a custom action view do not reach onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.findItem(R.id.print_pdf).setVisible(allowDownload);

		if (allowDiscussion) {
			menu.findItem(R.id.discussion_action_button).setVisible(true);
			View view = menu.findItem(R.id.discussion_action_button).getActionView();

			TextView count = view.findViewById(R.id.discussion_count);

			if (discussionCount > 0) {
				count.setVisibility(View.VISIBLE);
				count.setText(String.valueOf(discussionCount));
			} else {
				count.setVisibility(View.GONE);
			}

			view.setOnClickListener(this::openDiscussion);
		} else {
			menu.findItem(R.id.discussion_action_button).setVisible(false);
		}

		if(bookmarkSupport){
			if(bookmarkImage.getVisibility() == View.VISIBLE){
				bookmarkMenuItem.setIcon(R.drawable.bookmark_gold_24dp);
			}else{
				bookmarkMenuItem.setIcon(R.drawable.bookmark_white_24dp);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			case R.id.bookmark:{

				// Bookmark changes need the server, so offline only a toast is shown.
				if(AppUtils.isNetworkAvailable(this)){

					// The shared flag is raised before the user confirms anything, so it is set
					// even if the dialog or editor is then cancelled.
					if(fromBookmarks)
						ReaderState.bookmarksChanged = true;

					// The overlay's visibility stands for "this page is bookmarked": a visible
					// overlay leads to deletion, a hidden one to the note editor.
					if(bookmarkImage.getVisibility()==View.VISIBLE){
						showDeleteBookmarkDialog();
					}else{
						showNoteEditor();
					}
				}else{
					Toast.makeText(this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			// Normal items ask the server for a download URL. "open_book" files are shared
			// directly through FileProvider with the authority "<package>.provider", and only if
			// the file exists.
			case R.id.print_pdf: {
				if (!filePath.contains("open_book")) {
					new DownloadPdfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					File shareableFile = new File(filePath);
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					if (shareableFile.exists()) {
						sendIntent.setType("application/pdf");
						sendIntent.putExtra(Intent.EXTRA_STREAM,
								FileProvider.getUriForFile(CoursePdfPlayerActivity.this, getApplicationContext().getPackageName() + ".provider", shareableFile));
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, itemTitle);
						sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
						startActivity(Intent.createChooser(sendIntent, "Share File"));
					}
				}

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Opens the table of contents for this course as a non-sample and finishes this activity.
	 */
	private void openTableOfContents() {
		Intent intent = new Intent(this, CourseTocActivity2.class);
		intent.putExtra("IS_DOWNLOADED", isDownloaded);
		intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
		intent.putExtra("TITLE", "");
		intent.putExtra("COURSE_ID", courseId);
		intent.putExtra("COURSE_TYPE", courseType);
		intent.putExtra("IS_SAMPLE", false);

		startActivity(intent);

		finish();
	}

	@Override
	public void onNoInternet() {
		progressBar.setVisibility(ProgressBar.GONE);

		Toast.makeText(CoursePdfPlayerActivity.this,
				appLevel.getLabel(R.string.no_internet_connection2, "no_internet_connection2"),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLoading() {
		progressBar.setVisibility(ProgressBar.VISIBLE);
	}

	@Override
	public void onError(String error) {
		progressBar.setVisibility(ProgressBar.GONE);
		Toast.makeText(CoursePdfPlayerActivity.this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Ignores callbacks for other items; the ids are compared without regard to case. From a
	 * notification, it opens the table of contents only if this is the last activity. Otherwise it
	 * marks the item completed locally and asks the course screen to open the next item. It
	 * finishes in both cases.
	 */
	@Override
	public void onItemFinished(String courseId, String itemId) {

		if(!itemId.equalsIgnoreCase(this.itemId)){
			return;
		}

		progressBar.setVisibility(ProgressBar.GONE);

		itemFinished = true;
		stopTimer();

		if(fromNotification){
			if (AppUtils.isLastActivityInStack(CoursePdfPlayerActivity.this)) {
				openTableOfContents();
			}
		}else{
			prefs.markItemCompleted(this.courseId, this.itemId);
			broadcastItemAction(this.itemId, "next", true);
		}

		finish();
	}

	/**
	 * Runs on the thread pool so it does not wait behind tasks on the serial executor.
	 */
	private void loadBookmarks(){
		new LoadBookmarksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * With no note, the dialog offers Delete and Cancel. With a note, the message is the note
	 * itself, the positive button removes note and bookmark, and the negative button removes only
	 * the note. Back or an outside tap dismisses it.
	 */
	private void showDeleteBookmarkDialog(){

		String notes = getCurrentBookmarkNotes();

		AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setCancelable(true);

		if(notes.isEmpty()){
			adb.setMessage(appLevel.getLabel(R.string.delete_bookmark_confirmation_msg, "delete_bookmark_confirmation_msg"))
					.setPositiveButton(appLevel.getLabel(R.string.delete, "delete"), this::onDeleteBookmarkConfirmed)
					.setNegativeButton(appLevel.getLabel(R.string.cancel, "cancel"), CoursePdfPlayerActivity::dismissDialog);
		}else{
			adb.setMessage(notes)
					.setPositiveButton(appLevel.getLabel(R.string.delete_note_and_bookmark, "delete_note_and_bookmark"), this::onDeleteNoteAndBookmarkConfirmed)
					.setNegativeButton(appLevel.getLabel(R.string.delete_note, "delete_note"), this::onDeleteNoteConfirmed);
		}

		AlertDialog ad = adb.create();
		ad.show();
		// Dialog buttons exist only after show(), so their caps setting follows it.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
		ad.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
	}

	private static void dismissDialog(DialogInterface dialog, int which){
		dialog.dismiss();
	}
	/**
	 * Broadcasts item events
	 */
	private void broadcastItemAction(String itemId, String action, boolean nextItemEnabled) {
		Intent intent = new Intent("OPEN_COURSE_ITEM");
		intent.putExtra("CURRENT_ITEM_ID", itemId);
		intent.putExtra("ACTION", action);
		intent.putExtra("ENABLE_NEXT_ITEM", nextItemEnabled);
		LocalBroadcastManager.getInstance(CoursePdfPlayerActivity.this).sendBroadcast(intent);
	}

	/**
	 * AsyncTask.cancel keeps the old task's onPostExecute from running, so only the newest delete
	 * updates the map and shows a toast.
	 */
	private void deleteBookmark(boolean deleteNote){
		if(deleteBookmarkTask!=null){
			deleteBookmarkTask.cancel(true);
		}

		deleteBookmarkTask = new DeleteBookmarkTask();
		deleteBookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteNote);
	}

	/**
	 * stub.inflate() both creates and shows the view the first time. Each call resets the editor
	 * to an empty, focused field with the keyboard up, and sets new listeners that replace the old
	 * ones.
	 */
	private void showNoteEditor(){

		if(notesView == null){
			notesView = notesStub.inflate();
		}else{
			notesView.setVisibility(View.VISIBLE);
		}

		Button cancelButton = notesView.findViewById(R.id.cancel_button);
		Button submitButton = notesView.findViewById(R.id.submit_button);

		TextView textView = notesView.findViewById(R.id.view_note_text_view);
		EditText editText = notesView.findViewById(R.id.notes_edittext);
		editText.setHint(appLevel.getLabel(R.string.write_note_hint, "write_note_hint"));
		cancelButton.setText(appLevel.getLabel(R.string.cancel, "cancel"));
		submitButton.setText(appLevel.getLabel(R.string.add_bookmark, "add_bookmark"));

		editText.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
		submitButton.setVisibility(View.VISIBLE);

		editText.setText("");
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		cancelButton.setOnClickListener(view -> onNoteCancelled(view));

		submitButton.setOnClickListener(view -> onNoteSubmitted(editText, view));
	}

	/**
	 * Cancelling the previous add stops its onPostExecute toast. Its map update was already posted
	 * separately through runOnUiThread.
	 */
	private void addBookmark(String notes){
		if(addBookmarkTask!=null){
			addBookmarkTask.cancel(true);
		}

		addBookmarkTask = new AddBookmarkTask();
		addBookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notes);
	}

	/**
	 * Requests one activity (limit 1, skip 0) just to read the "total" field. It runs on the
	 * default serial executor and writes discussionCount from the background thread, then rebuilds
	 * the menu on success.
	 */
	private void loadDiscussionCount() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... voids) {
				String result = null;

				ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
				Map<String, String> params = new HashMap<String, String>();
				params.put("limit", "1");
				params.put("skip", "0");
				params.put("courseId", courseId);
				params.put("courseItemId", itemId);

				try {
					response = ApiClient.get("activities/organization/" + appLevel.getOrgId(), params, true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (response.getStatusCode() == 200) {

					try {
						JSONObject obj = new JSONObject(response.getBody());

						discussionCount = obj.optInt("total", 0);

						result = "true";

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (result != null && result.equalsIgnoreCase("true")) {
					invalidateOptionsMenu();
				}
			}
		}.execute(null, null, null);
	}

	private void onNoteCancelled(View v){
		hideNotesView();
	}

	/**
	 * The icon turns gold before the server answers, and an empty note is sent as is.
	 */
	private void onNoteSubmitted(EditText editText, View v){
		addBookmark(editText.getText().toString());
		bookmarkImage.setVisibility(View.VISIBLE);
		bookmarkMenuItem.setIcon(R.drawable.bookmark_gold_24dp);
		hideNotesView();
	}

	private void onErrorDialogOk(DialogInterface dialog, int id){
		dialog.dismiss();
		onBackPressed();

	}

	/**
	 * Tracked items use the seconds since the last tick. Online, those seconds go to a
	 * ProgressSyncTask that replaces any earlier one. Offline, the item is saved as completed with
	 * that time and the next item is requested at once. Untracked, completed or sample items only
	 * navigate.
	 */
	private void onNextClicked(View v){

		if(isCompleted || isSample || AppUtils.isUntrackedCourseType(courseType)){

			if(fromNotification){
				onBackPressed();
				return;
			}

			broadcastItemAction(itemId, "next", false);
			stopTimer();
			finish();
		}else{

			long seconds = (System.currentTimeMillis() - lastTimeMillis)/1000;
			lastTimeMillis = System.currentTimeMillis();

			if(AppUtils.isNetworkAvailable(CoursePdfPlayerActivity.this)){

				if(syncTask!=null){
					syncTask.cancel(true);
				}

				syncTask = new ProgressSyncTask(this, this, courseId, itemId, seconds);
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}else{

				itemFinished = true;

				stopTimer();

				prefs.saveOfflineCompletion(courseId, itemId, (int) seconds, true);
				broadcastItemAction(itemId, "next", true);

				finish();
			}
		}
	}

	/**
	 * From a notification, Prev just goes back; otherwise it asks the course screen for the
	 * previous item and closes this one.
	 */
	private void onPrevClicked(View v){
		if(fromNotification){
			onBackPressed();
			return;
		}

		broadcastItemAction(itemId, "prev", false);
		stopTimer();
		finish();
	}

	/**
	 * Gets a download URL from courses/<courseId>/pdfs/<itemId>/download and hands it to whatever
	 * app handles ACTION_VIEW. The progress bar shows while the request runs.
	 */
	private class DownloadPdfTask extends AsyncTask<Void, Void, String> {

		String downloadUrl;

		@Override
		protected String doInBackground(Void... voids) {

			String result = "false";

			ApiResponse resp = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);

			HashMap<String, String> params = new HashMap<>();

			String apiPath = "courses/" + courseId + "/pdfs/" + itemId + "/download";

			try {
				resp = ApiClient.get(apiPath, params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(resp.getStatusCode()== 200){
				try {
					JSONObject obj = new JSONObject(resp.getBody());
					downloadUrl =  obj.getString("url");

					result = "true";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progressBar.setVisibility(View.GONE);

			if(result.equals("true")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(downloadUrl));
				startActivity(intent);
			}else{
				Toast.makeText(CoursePdfPlayerActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
			}
		}
	}



	/**
	 * Hides the bookmark icon right away; DeleteBookmarkTask restores it if the delete fails.
	 */
	private void onDeleteBookmarkConfirmed(DialogInterface dialog, int which){
		dialog.dismiss();
		deleteBookmark(false);
		bookmarkImage.setVisibility(View.GONE);
		bookmarkMenuItem.setIcon(R.drawable.bookmark_white_24dp);
	}

	/**
	 * Does the same as a plain delete, because removing the whole bookmark also removes its note.
	 */
	private void onDeleteNoteAndBookmarkConfirmed(DialogInterface dialog, int which){
		dialog.dismiss();
		deleteBookmark(false);
		bookmarkImage.setVisibility(View.GONE);
		bookmarkMenuItem.setIcon(R.drawable.bookmark_white_24dp);
	}

	/**
	 * Clears only the note, so the page stays bookmarked and the icon stays gold.
	 */
	private void onDeleteNoteConfirmed(DialogInterface dialog, int which){
		dialog.dismiss();
		deleteBookmark(true);
		bookmarkImage.setVisibility(View.VISIBLE);
		bookmarkMenuItem.setIcon(R.drawable.bookmark_gold_24dp);
	}

	/**
	 * An external URI takes priority. Only a link without one uses its internal destination page
	 * index.
	 */
	private void onContentLinkTapped(LinkTapEvent event){
		String uri = event.getLink().getUri();
		Integer pageIdx = event.getLink().getDestPageIdx();

		if (uri != null && !uri.isEmpty()) {
			openUri(uri);
		} else if (pageIdx != null) {
			pdfView.jumpTo(pageIdx);
		}
	}

	/**
	 * With 12 pages the seek bar's range is 0..11, so its progress always equals the viewer's
	 * 0-based page index.
	 */
	private void onContentPageChanged(int page, int pageCount){

		updatePageIndicator(page);
		seekBar.setMax(pageCount - 1);
		seekBar.setProgress(page);
		updateWatermark();
	}

	private boolean onContentTapped(MotionEvent e){
		toggleToolbar();

		return false;
	}

	private void onFileLinkTapped(LinkTapEvent event){
		String uri = event.getLink().getUri();
		Integer pageIdx = event.getLink().getDestPageIdx();

		if (uri != null && !uri.isEmpty()) {
			openUri(uri);
		} else if (pageIdx != null) {
			pdfView.jumpTo(pageIdx);
		}
	}

	/**
	 * Same page handling as for content URIs: label, seek range and position, then a new watermark
	 * spot.
	 */
	private void onFilePageChanged(int page, int pageCount){
		updatePageIndicator(page);
		seekBar.setMax(pageCount - 1);
		seekBar.setProgress(page);
		updateWatermark();
	}

	private boolean onFileTapped(MotionEvent event){
		toggleToolbar();

		return false;
	}
}
