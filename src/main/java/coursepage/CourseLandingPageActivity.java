/*
 * Loads a course page from courses/page using the COURSE_WEB_URL extra and fills the landing-page
 * binding with its fields. onCreate hides every section the response has no data for and wires
 * both back buttons and pull-to-refresh to loadPage, then loads once. loadPage and showPage share
 * the binding, and both the success and the failure path stop the refresh spinner and hide the
 * shimmer placeholder. The buy button is wired only once a page has loaded, and it captures that
 * loaded course object.
 */
package coursepage;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.activity.ServerTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.mycourses.CartDialogFragment;
import network.ApiClient;

/**
 * A course's page (GET courses/page), shown through CourseLandingPageBinding: title, tagline,
 * language, validity, price, description and module count. Extra COURSE_WEB_URL (String): the
 * course's web address or its last part (webUrlId). Pull to refresh loads it again. Buy puts the
 * course in the cart and opens the cart.
 */
public class CourseLandingPageActivity extends AppCompatActivity {

    private CourseLandingPageBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = CourseLandingPageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.back.setOnClickListener(view -> finish());
        binding.back2.setOnClickListener(view -> finish());
        // Sections this page has no data for.
        for (View unused : new View[]{binding.vpSlider, binding.dotsIndicator, binding.packageChip,
                binding.llLearnerCount, binding.llCreditLabel, binding.llBestCoupon, binding.llMembership,
                binding.stickyTabs, binding.inactiveTabIndicator, binding.txtLongDescriptionReadMore,
                binding.highlightsLabel, binding.llKeyHighlights, binding.outcomeLabel, binding.llOutcomes, binding.btnViewMore,
                binding.certificateCard, binding.aboutCreatorCard, binding.testimonialLabel,
                binding.testimonialSlider, binding.testimonialDotsIndicator, binding.ratingsCard,
                binding.faqsCard, binding.frameCart, binding.ivShare, binding.ivFav}) {
            unused.setVisibility(View.GONE);
        }
        binding.refreshLayout.setOnRefreshListener(this::loadPage);
        loadPage();
    }

    private void loadPage() {
        Map<String, String> params = new HashMap<>();
        String webUrl = getIntent().getStringExtra("COURSE_WEB_URL");
        // A missing extra sends an empty webUrl rather than leaving the parameter out.
        params.put("webUrl", webUrl == null ? "" : webUrl);
        // Success hands the parsed course object to showPage. On failure only the loading
        // indicators are cleared, so content shown from an earlier load stays on screen.
        ServerTask.run(this, () -> ApiClient.get("courses/page", params), this::showPage).whenFailed(() -> {
            binding.refreshLayout.setRefreshing(false);
            binding.shimmerLayout.getRoot().setVisibility(View.GONE);
        });
    }

    private void showPage(JSONObject course) {
        binding.refreshLayout.setRefreshing(false);
        binding.shimmerLayout.getRoot().setVisibility(View.GONE);
        binding.txtTitle.setText(course.optString("title"));
        binding.txtTagline.setText(course.optString("tagline"));
        binding.txtLanguage.setText(course.optString("language"));
        binding.txtValidity.setText(course.optString("validity"));
        // Example: currency "USD" and price "10" show as "USD 10"; missing fields give empty
        // strings around the space.
        binding.txtPrice.setText(course.optString("currency") + " " + course.optString("price"));
        binding.txtMrp.setText(course.optString("mrp"));
        // The module count is the length of the "items" array, or 0 when the key is absent or not
        // an array.
        binding.txtModuleCount.setText(String.valueOf(course.optJSONArray("items") == null ? 0
                : course.optJSONArray("items").length()));
        // The description is rendered as HTML with no base URL, so relative links and images in it
        // have nothing to resolve against.
        binding.txtDescription.loadDataWithBaseURL(null, course.optString("description"), "text/html", "UTF-8", null);
        // Each successful load replaces this listener, so Buy always adds the most recently loaded
        // course.
        binding.buyButton.setOnClickListener(view -> {
            CartDialogFragment.getInstance().addItem(course);
            CartDialogFragment.getInstance().show(getSupportFragmentManager(), "Order Dialog Fragment");
        });
    }
}
