/*
 * Gives typed, non-null references to the views of the activity_course_landing_page layout, whose
 * root is a SwipeRefreshLayout. Callers either call one of the inflate methods, which inflate the
 * layout and hand the root to bind, or call bind directly with a view already inflated from that
 * layout. bind looks up each required child by resource id in a fixed order and stops at the first
 * absent one, throwing with that id's resource name; only when all are present does it call the
 * private constructor, which copies each reference into a public final field. The binding only
 * holds references: it sets no text, adapter, listener or visibility on any view, so the caller
 * configures them after binding.
 */
package coursepage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.harikrishnan.learners.R;
import com.idlestar.ratingstar.RatingStarView;
import com.galridex.reader.customviews.ContentWrappingViewPager;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * Instances are created only by bind, since the constructor is private. Every field is therefore
 * assigned exactly once and refers to a view inside the tree returned by getRoot(). A caller that
 * keeps the binding also keeps that whole view tree reachable through these fields.
 */
public final class CourseLandingPageBinding implements ViewBinding {
    /**
     * The layout's root, returned by getRoot. bind passes the same SwipeRefreshLayout object both
     * here and to refreshLayout, so the two fields always refer to one view.
     */
    @NonNull
    private final SwipeRefreshLayout rootView;

    @NonNull
    public final MaterialCardView aboutCreatorCard;

    @NonNull
    public final AppCompatTextView aboutCreatorLabel;

    /**
     * Typed as the third-party RatingStarView, so the view under add_user_rating_bar must be that
     * class or a subclass. Any other class under that id makes bind fail with ClassCastException
     * at this lookup, not with the missing-view message.
     */
    @NonNull
    public final RatingStarView addUserRatingBar;

    /**
     * back and back2 come from two separate ids, back and back2. bind requires both, so removing
     * either from the layout makes bind throw even if no code reads that field.
     */
    @NonNull
    public final AppCompatImageView back;

    @NonNull
    public final AppCompatImageView back2;

    /**
     * Declared as plain View, so only the base View API (visibility, background, layout params) is
     * reachable without a cast. In exchange, any view class placed under background_view passes
     * bind.
     */
    @NonNull
    public final View backgroundView;

    @NonNull
    public final LinearLayoutCompat bottomSection;

    @NonNull
    public final MaterialButton btnPickAPlan;

    @NonNull
    public final MaterialButton btnPostReview;

    @NonNull
    public final MaterialButton btnViewMore;

    @NonNull
    public final MaterialButton btnViewMoreReviews;

    @NonNull
    public final MaterialButton buyButton;

    @NonNull
    public final MaterialCardView certificateCard;

    /**
     * Looked up under dots_indicator. testimonialDotsIndicator is a separate lookup under
     * testimonial_dots_indicator, so the two indicators are distinct views and can be wired to
     * different pagers.
     */
    @NonNull
    public final DotsIndicator dotsIndicator;

    /**
     * Plain View like backgroundView, so bind accepts any view class under empty_view.
     */
    @NonNull
    public final View emptyView;

    /**
     * The only editable text field in this binding. It is typed as AppCompatEditText, so the
     * layout must declare that class or a subclass under et_write_a_review.
     */
    @NonNull
    public final AppCompatEditText etWriteAReview;

    @NonNull
    public final MaterialCardView faqsCard;

    @NonNull
    public final FrameLayout flBackShare;

    @NonNull
    public final FrameLayout flProfilePics;

    @NonNull
    public final FrameLayout frameCart;

    @NonNull
    public final AppCompatTextView highlightsLabel;

    @NonNull
    public final AppCompatImageView imgAboutCreator;

    @NonNull
    public final AppCompatImageView imgCertificate;

    /**
     * Plain View, so bind accepts any view class under inactive_tab_indicator and callers get only
     * the base View API.
     */
    @NonNull
    public final View inactiveTabIndicator;

    @NonNull
    public final AppCompatImageView ivCart;

    @NonNull
    public final AppCompatImageView ivFav;

    @NonNull
    public final AppCompatImageView ivShare;

    @NonNull
    public final LinearLayoutCompat llBestCoupon;

    @NonNull
    public final LinearLayoutCompat llCreditLabel;

    @NonNull
    public final LinearLayoutCompat llKeyHighlights;

    @NonNull
    public final LinearLayoutCompat llLearnerCount;

    /**
     * Unlike the other ll-prefixed fields, this is typed as the framework LinearLayout.
     * LinearLayoutCompat does not extend LinearLayout, so declaring a LinearLayoutCompat under
     * ll_membership would make bind throw ClassCastException here.
     */
    @NonNull
    public final LinearLayout llMembership;

    @NonNull
    public final LinearLayoutCompat llOutcomes;

    @NonNull
    public final LinearLayoutCompat llPickAPlan;

    @NonNull
    public final LinearLayoutCompat llRatingsHeader;

    @NonNull
    public final MaterialCardView modulesCard;

    @NonNull
    public final AppCompatTextView outcomeLabel;

    @NonNull
    public final Chip packageChip;

    @NonNull
    public final NestedScrollView parentNestedScrollView;

    /**
     * profilePic1, profilePic2 and profilePic3 are three separate ids, all required. bind fails on
     * the first of them absent, in that order.
     */
    @NonNull
    public final AppCompatImageView profilePic1;

    @NonNull
    public final AppCompatImageView profilePic2;

    @NonNull
    public final AppCompatImageView profilePic3;

    @NonNull
    public final MaterialCardView ratingsCard;

    @NonNull
    public final AppCompatTextView ratingsLabel;

    @NonNull
    public final RelativeLayout rlBottomMain;

    /**
     * Despite its name, this is not the layout root: bind finds it as a descendant under the id
     * root_layout. The root is rootView, the SwipeRefreshLayout returned by getRoot.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    /**
     * None of the RecyclerViews here gets a layout manager or adapter from this class. A
     * RecyclerView without a layout manager lays out no items, so the caller must set both before
     * anything shows.
     */
    @NonNull
    public final RecyclerView rvCourseToc;

    @NonNull
    public final RecyclerView rvFaqs;

    @NonNull
    public final RecyclerView rvPackageCourses;

    @NonNull
    public final RecyclerView rvRatings;

    @NonNull
    public final AppCompatImageView shareIcon2;

    /**
     * Holds a nested binding, not a view. bind finds the view under the id shimmer_layout_vertical
     * (the field name does not match that id) and wraps it with ShimmerLayoutBinding.bind, so the
     * inner views of that part are reached through this object.
     */
    @NonNull
    public final ShimmerLayoutBinding shimmerLayout;

    /**
     * bind adds no tabs and attaches no pager to this TabLayout; any tabs come from the layout or
     * from the caller.
     */
    @NonNull
    public final TabLayout stickyTabs;

    /**
     * Not looked up by id: bind casts the root itself to SwipeRefreshLayout and stores it here and
     * in rootView. Listeners or refresh state set through either field act on the same view.
     */
    @NonNull
    public final SwipeRefreshLayout refreshLayout;

    @NonNull
    public final DotsIndicator testimonialDotsIndicator;

    @NonNull
    public final AppCompatTextView testimonialLabel;

    /**
     * Requires the custom ContentWrappingViewPager class (or a subclass) under testimonial_slider,
     * whereas vpSlider is declared as the plain ViewPager. A plain ViewPager here would fail the
     * cast in bind.
     */
    @NonNull
    public final ContentWrappingViewPager testimonialSlider;

    @NonNull
    public final AppCompatTextView txtBestCoupon;

    /**
     * Its resource id is written txtCartCount rather than in the snake case of the other ids. An
     * error for it therefore names id/txtCartCount.
     */
    @NonNull
    public final AppCompatTextView txtCartCount;

    @NonNull
    public final AppCompatTextView txtCertificate;

    @NonNull
    public final AppCompatTextView txtCertificateDescription;

    @NonNull
    public final AppCompatTextView txtCertificationLabel;

    /**
     * Despite the txt prefix this field is a WebView, not a TextView. Content goes in through
     * WebView loading calls such as loadData rather than setText.
     */
    @NonNull
    public final WebView txtCreatorLongDescription;

    @NonNull
    public final AppCompatTextView txtCreatorName;

    @NonNull
    public final AppCompatTextView txtCreatorName2;

    @NonNull
    public final AppCompatTextView txtCreatorShortDescription;

    @NonNull
    public final AppCompatTextView txtCreditLabel;

    /**
     * Also a WebView, like txtCreatorLongDescription and txtShortDescription, so it has no
     * setText. bind fails with ClassCastException if a TextView is declared under txt_description.
     */
    @NonNull
    public final WebView txtDescription;

    @NonNull
    public final AppCompatTextView txtDescriptionLabel;

    @NonNull
    public final AppCompatTextView txtFaqsLabel;

    @NonNull
    public final AppCompatTextView txtFirstReviewer;

    @NonNull
    public final AppCompatTextView txtLanguage;

    @NonNull
    public final AppCompatTextView txtLearnersCount;

    @NonNull
    public final AppCompatTextView txtLongDescription;

    @NonNull
    public final AppCompatTextView txtLongDescriptionReadMore;

    @NonNull
    public final AppCompatTextView txtModuleCount;

    @NonNull
    public final AppCompatTextView txtModulesLabel;

    @NonNull
    public final AppCompatTextView txtMrp;

    @NonNull
    public final AppCompatTextView txtOverviewLabel;

    @NonNull
    public final AppCompatTextView txtPrice;

    @NonNull
    public final AppCompatTextView txtRatings;

    /**
     * The third WebView in this binding. Its short-description counterpart for the creator,
     * txtCreatorShortDescription, is a plain AppCompatTextView.
     */
    @NonNull
    public final WebView txtShortDescription;

    @NonNull
    public final AppCompatTextView txtTagline;

    @NonNull
    public final AppCompatTextView txtTaxes;

    @NonNull
    public final AppCompatTextView txtTitle;

    @NonNull
    public final AppCompatTextView txtValidity;

    /**
     * A framework ViewPager, independent of testimonialSlider. bind attaches neither an adapter
     * nor dotsIndicator to it.
     */
    @NonNull
    public final ViewPager vpSlider;

    /**
     * Parameters follow the field order, with rootView first. Many share a type (AppCompatTextView
     * especially), so swapping two arguments in the call from bind still compiles and silently
     * binds the wrong views. Any change here must match the argument list in bind position by
     * position.
     */
    private CourseLandingPageBinding(@NonNull SwipeRefreshLayout rootView,
            @NonNull MaterialCardView aboutCreatorCard, @NonNull AppCompatTextView aboutCreatorLabel,
            @NonNull RatingStarView addUserRatingBar, @NonNull AppCompatImageView back,
            @NonNull AppCompatImageView back2, @NonNull View backgroundView,
            @NonNull LinearLayoutCompat bottomSection, @NonNull MaterialButton btnPickAPlan,
            @NonNull MaterialButton btnPostReview, @NonNull MaterialButton btnViewMore,
            @NonNull MaterialButton btnViewMoreReviews, @NonNull MaterialButton buyButton,
            @NonNull MaterialCardView certificateCard, @NonNull DotsIndicator dotsIndicator,
            @NonNull View emptyView, @NonNull AppCompatEditText etWriteAReview,
            @NonNull MaterialCardView faqsCard, @NonNull FrameLayout flBackShare,
            @NonNull FrameLayout flProfilePics, @NonNull FrameLayout frameCart,
            @NonNull AppCompatTextView highlightsLabel, @NonNull AppCompatImageView imgAboutCreator,
            @NonNull AppCompatImageView imgCertificate, @NonNull View inactiveTabIndicator,
            @NonNull AppCompatImageView ivCart, @NonNull AppCompatImageView ivFav,
            @NonNull AppCompatImageView ivShare, @NonNull LinearLayoutCompat llBestCoupon,
            @NonNull LinearLayoutCompat llCreditLabel, @NonNull LinearLayoutCompat llKeyHighlights,
            @NonNull LinearLayoutCompat llLearnerCount, @NonNull LinearLayout llMembership,
            @NonNull LinearLayoutCompat llOutcomes, @NonNull LinearLayoutCompat llPickAPlan,
            @NonNull LinearLayoutCompat llRatingsHeader, @NonNull MaterialCardView modulesCard,
            @NonNull AppCompatTextView outcomeLabel, @NonNull Chip packageChip,
            @NonNull NestedScrollView parentNestedScrollView, @NonNull AppCompatImageView profilePic1,
            @NonNull AppCompatImageView profilePic2, @NonNull AppCompatImageView profilePic3,
            @NonNull MaterialCardView ratingsCard, @NonNull AppCompatTextView ratingsLabel,
            @NonNull RelativeLayout rlBottomMain, @NonNull RelativeLayout rootLayout,
            @NonNull RecyclerView rvCourseToc, @NonNull RecyclerView rvFaqs,
            @NonNull RecyclerView rvPackageCourses, @NonNull RecyclerView rvRatings,
            @NonNull AppCompatImageView shareIcon2, @NonNull ShimmerLayoutBinding shimmerLayout,
            @NonNull TabLayout stickyTabs, @NonNull SwipeRefreshLayout refreshLayout,
            @NonNull DotsIndicator testimonialDotsIndicator, @NonNull AppCompatTextView testimonialLabel,
            @NonNull ContentWrappingViewPager testimonialSlider, @NonNull AppCompatTextView txtBestCoupon,
            @NonNull AppCompatTextView txtCartCount, @NonNull AppCompatTextView txtCertificate,
            @NonNull AppCompatTextView txtCertificateDescription,
            @NonNull AppCompatTextView txtCertificationLabel,
            @NonNull WebView txtCreatorLongDescription, @NonNull AppCompatTextView txtCreatorName,
            @NonNull AppCompatTextView txtCreatorName2,
            @NonNull AppCompatTextView txtCreatorShortDescription,
            @NonNull AppCompatTextView txtCreditLabel, @NonNull WebView txtDescription,
            @NonNull AppCompatTextView txtDescriptionLabel, @NonNull AppCompatTextView txtFaqsLabel,
            @NonNull AppCompatTextView txtFirstReviewer, @NonNull AppCompatTextView txtLanguage,
            @NonNull AppCompatTextView txtLearnersCount, @NonNull AppCompatTextView txtLongDescription,
            @NonNull AppCompatTextView txtLongDescriptionReadMore,
            @NonNull AppCompatTextView txtModuleCount, @NonNull AppCompatTextView txtModulesLabel,
            @NonNull AppCompatTextView txtMrp, @NonNull AppCompatTextView txtOverviewLabel,
            @NonNull AppCompatTextView txtPrice, @NonNull AppCompatTextView txtRatings,
            @NonNull WebView txtShortDescription, @NonNull AppCompatTextView txtTagline,
            @NonNull AppCompatTextView txtTaxes, @NonNull AppCompatTextView txtTitle,
            @NonNull AppCompatTextView txtValidity, @NonNull ViewPager vpSlider) {
        // Each field is final, so Java requires exactly one assignment per field in this
        // constructor. Adding a view means adding a field, a parameter, an assignment here, a
        // lookup in bind and an argument in its constructor call.
        this.rootView = rootView;
        this.aboutCreatorCard = aboutCreatorCard;
        this.aboutCreatorLabel = aboutCreatorLabel;
        this.addUserRatingBar = addUserRatingBar;
        this.back = back;
        this.back2 = back2;
        this.backgroundView = backgroundView;
        this.bottomSection = bottomSection;
        this.btnPickAPlan = btnPickAPlan;
        this.btnPostReview = btnPostReview;
        this.btnViewMore = btnViewMore;
        this.btnViewMoreReviews = btnViewMoreReviews;
        this.buyButton = buyButton;
        this.certificateCard = certificateCard;
        this.dotsIndicator = dotsIndicator;
        this.emptyView = emptyView;
        this.etWriteAReview = etWriteAReview;
        this.faqsCard = faqsCard;
        this.flBackShare = flBackShare;
        this.flProfilePics = flProfilePics;
        this.frameCart = frameCart;
        this.highlightsLabel = highlightsLabel;
        this.imgAboutCreator = imgAboutCreator;
        this.imgCertificate = imgCertificate;
        this.inactiveTabIndicator = inactiveTabIndicator;
        this.ivCart = ivCart;
        this.ivFav = ivFav;
        this.ivShare = ivShare;
        this.llBestCoupon = llBestCoupon;
        this.llCreditLabel = llCreditLabel;
        this.llKeyHighlights = llKeyHighlights;
        this.llLearnerCount = llLearnerCount;
        this.llMembership = llMembership;
        this.llOutcomes = llOutcomes;
        this.llPickAPlan = llPickAPlan;
        this.llRatingsHeader = llRatingsHeader;
        this.modulesCard = modulesCard;
        this.outcomeLabel = outcomeLabel;
        this.packageChip = packageChip;
        this.parentNestedScrollView = parentNestedScrollView;
        this.profilePic1 = profilePic1;
        this.profilePic2 = profilePic2;
        this.profilePic3 = profilePic3;
        this.ratingsCard = ratingsCard;
        this.ratingsLabel = ratingsLabel;
        this.rlBottomMain = rlBottomMain;
        this.rootLayout = rootLayout;
        this.rvCourseToc = rvCourseToc;
        this.rvFaqs = rvFaqs;
        this.rvPackageCourses = rvPackageCourses;
        this.rvRatings = rvRatings;
        this.shareIcon2 = shareIcon2;
        // Stores the nested binding object produced in bind, not the raw view found under
        // shimmer_layout_vertical.
        this.shimmerLayout = shimmerLayout;
        this.stickyTabs = stickyTabs;
        // Receives the same object as rootView, because bind passes refreshLayout for both
        // parameters.
        this.refreshLayout = refreshLayout;
        this.testimonialDotsIndicator = testimonialDotsIndicator;
        this.testimonialLabel = testimonialLabel;
        this.testimonialSlider = testimonialSlider;
        this.txtBestCoupon = txtBestCoupon;
        this.txtCartCount = txtCartCount;
        this.txtCertificate = txtCertificate;
        this.txtCertificateDescription = txtCertificateDescription;
        this.txtCertificationLabel = txtCertificationLabel;
        this.txtCreatorLongDescription = txtCreatorLongDescription;
        this.txtCreatorName = txtCreatorName;
        this.txtCreatorName2 = txtCreatorName2;
        this.txtCreatorShortDescription = txtCreatorShortDescription;
        this.txtCreditLabel = txtCreditLabel;
        this.txtDescription = txtDescription;
        this.txtDescriptionLabel = txtDescriptionLabel;
        this.txtFaqsLabel = txtFaqsLabel;
        this.txtFirstReviewer = txtFirstReviewer;
        this.txtLanguage = txtLanguage;
        this.txtLearnersCount = txtLearnersCount;
        this.txtLongDescription = txtLongDescription;
        this.txtLongDescriptionReadMore = txtLongDescriptionReadMore;
        this.txtModuleCount = txtModuleCount;
        this.txtModulesLabel = txtModulesLabel;
        this.txtMrp = txtMrp;
        this.txtOverviewLabel = txtOverviewLabel;
        this.txtPrice = txtPrice;
        this.txtRatings = txtRatings;
        this.txtShortDescription = txtShortDescription;
        this.txtTagline = txtTagline;
        this.txtTaxes = txtTaxes;
        this.txtTitle = txtTitle;
        this.txtValidity = txtValidity;
        this.vpSlider = vpSlider;
    }

    /**
     * The return type narrows ViewBinding's View to SwipeRefreshLayout, so callers get the refresh
     * API without a cast. The result is the object passed as this binding's first constructor
     * argument.
     */
    @Override
    @NonNull
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with no parent and no attaching. With a null parent, LayoutInflater has no
     * container to build LayoutParams from, so the root element's layout_width and layout_height
     * attributes are dropped until the view is added somewhere.
     */
    @NonNull
    public static CourseLandingPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null; with null, the addView call throws
     * NullPointerException. When attachToParent is false, parent may be null and is used only to
     * build LayoutParams.
     */
    @NonNull
    public static CourseLandingPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, even when attaching is requested. Inflating
        // with true returns the parent rather than the inflated root, so the root is obtained
        // first and added by hand below.
        View root = inflater.inflate(R.layout.activity_course_landing_page, parent, false);
        // Attaches before binding. The order does not affect the lookups, since bind searches only
        // under root.
        if (attachToParent) {
            parent.addView(root);
        }
        // Any exception from bind reaches the caller. If attachToParent was true, the root is
        // already added to the parent by then.
        return bind(root);
    }

    /**
     * rootView must be the root of this layout and a SwipeRefreshLayout. A different root class
     * passes every lookup before sticky_tabs and then fails with ClassCastException at the cast,
     * not with the missing-view message.
     */
    @NonNull
    public static CourseLandingPageBinding bind(@NonNull View rootView) {
        // The first missing view breaks out with its id, which names it in the exception below.
        int id;
        // The labeled block exits only two ways: the return at its end, or a break from a null
        // check. Execution after the block therefore always means a lookup found nothing, with id
        // holding that lookup's id.
        missingId: {
            // id is set before each lookup so that, at any break, it still holds the id that
            // failed. Looking up without first updating id would make the exception name the
            // previous, found view.
            id = R.id.about_creator_card;
            // findChildViewById searches the views under rootView, and its generic result is cast
            // to the declared local type here. A view with the right id but the wrong class throws
            // ClassCastException at this assignment instead of breaking out.
            MaterialCardView aboutCreatorCard = ViewBindings.findChildViewById(rootView, id);
            if (aboutCreatorCard == null) {
                break missingId;
            }

            // Order decides which absent view is reported. With both about_creator_label and back
            // absent, the check here breaks first, so the message names about_creator_label and
            // back is never looked up.
            id = R.id.about_creator_label;
            AppCompatTextView aboutCreatorLabel = ViewBindings.findChildViewById(rootView, id);
            if (aboutCreatorLabel == null) {
                break missingId;
            }

            id = R.id.add_user_rating_bar;
            RatingStarView addUserRatingBar = ViewBindings.findChildViewById(rootView, id);
            if (addUserRatingBar == null) {
                break missingId;
            }

            id = R.id.back;
            AppCompatImageView back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.back2;
            AppCompatImageView back2 = ViewBindings.findChildViewById(rootView, id);
            if (back2 == null) {
                break missingId;
            }

            id = R.id.background_view;
            View backgroundView = ViewBindings.findChildViewById(rootView, id);
            // A plain View local, so any class under background_view passes. Only the null check
            // can stop bind here.
            if (backgroundView == null) {
                break missingId;
            }

            id = R.id.bottom_section;
            LinearLayoutCompat bottomSection = ViewBindings.findChildViewById(rootView, id);
            if (bottomSection == null) {
                break missingId;
            }

            id = R.id.btn_pick_a_plan;
            MaterialButton btnPickAPlan = ViewBindings.findChildViewById(rootView, id);
            if (btnPickAPlan == null) {
                break missingId;
            }

            id = R.id.btn_post_review;
            MaterialButton btnPostReview = ViewBindings.findChildViewById(rootView, id);
            if (btnPostReview == null) {
                break missingId;
            }

            id = R.id.btn_view_more;
            MaterialButton btnViewMore = ViewBindings.findChildViewById(rootView, id);
            if (btnViewMore == null) {
                break missingId;
            }

            id = R.id.btn_view_more_reviews;
            MaterialButton btnViewMoreReviews = ViewBindings.findChildViewById(rootView, id);
            if (btnViewMoreReviews == null) {
                break missingId;
            }

            id = R.id.buy_button;
            MaterialButton buyButton = ViewBindings.findChildViewById(rootView, id);
            if (buyButton == null) {
                break missingId;
            }

            id = R.id.certificate_card;
            MaterialCardView certificateCard = ViewBindings.findChildViewById(rootView, id);
            if (certificateCard == null) {
                break missingId;
            }

            id = R.id.dots_indicator;
            DotsIndicator dotsIndicator = ViewBindings.findChildViewById(rootView, id);
            if (dotsIndicator == null) {
                break missingId;
            }

            id = R.id.empty_view;
            View emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }

            id = R.id.et_write_a_review;
            AppCompatEditText etWriteAReview = ViewBindings.findChildViewById(rootView, id);
            if (etWriteAReview == null) {
                break missingId;
            }

            id = R.id.faqs_card;
            MaterialCardView faqsCard = ViewBindings.findChildViewById(rootView, id);
            if (faqsCard == null) {
                break missingId;
            }

            id = R.id.fl_back_share;
            FrameLayout flBackShare = ViewBindings.findChildViewById(rootView, id);
            if (flBackShare == null) {
                break missingId;
            }

            id = R.id.fl_profile_pics;
            FrameLayout flProfilePics = ViewBindings.findChildViewById(rootView, id);
            if (flProfilePics == null) {
                break missingId;
            }

            id = R.id.frame_cart;
            FrameLayout frameCart = ViewBindings.findChildViewById(rootView, id);
            if (frameCart == null) {
                break missingId;
            }

            id = R.id.highlights_label;
            AppCompatTextView highlightsLabel = ViewBindings.findChildViewById(rootView, id);
            if (highlightsLabel == null) {
                break missingId;
            }

            id = R.id.img_about_creator;
            AppCompatImageView imgAboutCreator = ViewBindings.findChildViewById(rootView, id);
            if (imgAboutCreator == null) {
                break missingId;
            }

            id = R.id.img_certificate;
            AppCompatImageView imgCertificate = ViewBindings.findChildViewById(rootView, id);
            if (imgCertificate == null) {
                break missingId;
            }

            id = R.id.inactive_tab_indicator;
            View inactiveTabIndicator = ViewBindings.findChildViewById(rootView, id);
            if (inactiveTabIndicator == null) {
                break missingId;
            }

            id = R.id.iv_cart;
            AppCompatImageView ivCart = ViewBindings.findChildViewById(rootView, id);
            if (ivCart == null) {
                break missingId;
            }

            id = R.id.iv_fav;
            AppCompatImageView ivFav = ViewBindings.findChildViewById(rootView, id);
            if (ivFav == null) {
                break missingId;
            }

            id = R.id.iv_share;
            AppCompatImageView ivShare = ViewBindings.findChildViewById(rootView, id);
            if (ivShare == null) {
                break missingId;
            }

            id = R.id.ll_best_coupon;
            LinearLayoutCompat llBestCoupon = ViewBindings.findChildViewById(rootView, id);
            if (llBestCoupon == null) {
                break missingId;
            }

            id = R.id.ll_credit_label;
            LinearLayoutCompat llCreditLabel = ViewBindings.findChildViewById(rootView, id);
            if (llCreditLabel == null) {
                break missingId;
            }

            id = R.id.ll_key_highlights;
            LinearLayoutCompat llKeyHighlights = ViewBindings.findChildViewById(rootView, id);
            if (llKeyHighlights == null) {
                break missingId;
            }

            id = R.id.ll_learner_count;
            LinearLayoutCompat llLearnerCount = ViewBindings.findChildViewById(rootView, id);
            if (llLearnerCount == null) {
                break missingId;
            }

            // Cast to the framework LinearLayout, unlike the LinearLayoutCompat lookups around it.
            // The layout's element under ll_membership must match.
            id = R.id.ll_membership;
            LinearLayout llMembership = ViewBindings.findChildViewById(rootView, id);
            if (llMembership == null) {
                break missingId;
            }

            id = R.id.ll_outcomes;
            LinearLayoutCompat llOutcomes = ViewBindings.findChildViewById(rootView, id);
            if (llOutcomes == null) {
                break missingId;
            }

            id = R.id.ll_pick_a_plan;
            LinearLayoutCompat llPickAPlan = ViewBindings.findChildViewById(rootView, id);
            if (llPickAPlan == null) {
                break missingId;
            }

            id = R.id.ll_ratings_header;
            LinearLayoutCompat llRatingsHeader = ViewBindings.findChildViewById(rootView, id);
            if (llRatingsHeader == null) {
                break missingId;
            }

            id = R.id.modules_card;
            MaterialCardView modulesCard = ViewBindings.findChildViewById(rootView, id);
            if (modulesCard == null) {
                break missingId;
            }

            id = R.id.outcome_label;
            AppCompatTextView outcomeLabel = ViewBindings.findChildViewById(rootView, id);
            if (outcomeLabel == null) {
                break missingId;
            }

            id = R.id.package_chip;
            Chip packageChip = ViewBindings.findChildViewById(rootView, id);
            if (packageChip == null) {
                break missingId;
            }

            id = R.id.parent_nested_scroll_view;
            NestedScrollView parentNestedScrollView = ViewBindings.findChildViewById(rootView, id);
            if (parentNestedScrollView == null) {
                break missingId;
            }

            id = R.id.profile_pic_1;
            AppCompatImageView profilePic1 = ViewBindings.findChildViewById(rootView, id);
            if (profilePic1 == null) {
                break missingId;
            }

            id = R.id.profile_pic_2;
            AppCompatImageView profilePic2 = ViewBindings.findChildViewById(rootView, id);
            if (profilePic2 == null) {
                break missingId;
            }

            id = R.id.profile_pic_3;
            AppCompatImageView profilePic3 = ViewBindings.findChildViewById(rootView, id);
            if (profilePic3 == null) {
                break missingId;
            }

            id = R.id.ratings_card;
            MaterialCardView ratingsCard = ViewBindings.findChildViewById(rootView, id);
            if (ratingsCard == null) {
                break missingId;
            }

            id = R.id.ratings_label;
            AppCompatTextView ratingsLabel = ViewBindings.findChildViewById(rootView, id);
            if (ratingsLabel == null) {
                break missingId;
            }

            id = R.id.rl_bottom_main;
            RelativeLayout rlBottomMain = ViewBindings.findChildViewById(rootView, id);
            if (rlBottomMain == null) {
                break missingId;
            }

            // Found as a descendant like the others, so a RelativeLayout under root_layout is
            // required below the SwipeRefreshLayout root.
            id = R.id.root_layout;
            RelativeLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
            if (rootLayout == null) {
                break missingId;
            }

            id = R.id.rv_course_toc;
            RecyclerView rvCourseToc = ViewBindings.findChildViewById(rootView, id);
            if (rvCourseToc == null) {
                break missingId;
            }

            id = R.id.rv_faqs;
            RecyclerView rvFaqs = ViewBindings.findChildViewById(rootView, id);
            if (rvFaqs == null) {
                break missingId;
            }

            id = R.id.rv_package_courses;
            RecyclerView rvPackageCourses = ViewBindings.findChildViewById(rootView, id);
            if (rvPackageCourses == null) {
                break missingId;
            }

            id = R.id.rv_ratings;
            RecyclerView rvRatings = ViewBindings.findChildViewById(rootView, id);
            if (rvRatings == null) {
                break missingId;
            }

            id = R.id.share_icon2;
            AppCompatImageView shareIcon2 = ViewBindings.findChildViewById(rootView, id);
            if (shareIcon2 == null) {
                break missingId;
            }

            id = R.id.shimmer_layout_vertical;
            // Typed as plain View, since only the nested binding below needs its inner structure.
            // This check catches only an absent outer view.
            View shimmerLayout = ViewBindings.findChildViewById(rootView, id);
            if (shimmerLayout == null) {
                break missingId;
            }
            // Wraps the found view in its own binding; whatever checks ShimmerLayoutBinding.bind
            // applies to the inner views happen there. It runs before the lookups that follow, so
            // a failure inside it surfaces before any later id is checked.
            ShimmerLayoutBinding shimmerLayoutBinding = ShimmerLayoutBinding.bind(shimmerLayout);

            // Reached only after the nested binding above succeeded.
            id = R.id.sticky_tabs;
            TabLayout stickyTabs = ViewBindings.findChildViewById(rootView, id);
            if (stickyTabs == null) {
                break missingId;
            }

            // A direct cast with no id or null check, because rootView itself is the layout root
            // and is non-null by contract. A root of another class throws ClassCastException here.
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

            id = R.id.testimonial_dots_indicator;
            DotsIndicator testimonialDotsIndicator = ViewBindings.findChildViewById(rootView, id);
            if (testimonialDotsIndicator == null) {
                break missingId;
            }

            id = R.id.testimonial_label;
            AppCompatTextView testimonialLabel = ViewBindings.findChildViewById(rootView, id);
            if (testimonialLabel == null) {
                break missingId;
            }

            // The lookup result is cast to the custom ContentWrappingViewPager. A plain ViewPager
            // under testimonial_slider throws at this assignment.
            id = R.id.testimonial_slider;
            ContentWrappingViewPager testimonialSlider = ViewBindings.findChildViewById(rootView, id);
            if (testimonialSlider == null) {
                break missingId;
            }

            id = R.id.txt_best_coupon;
            AppCompatTextView txtBestCoupon = ViewBindings.findChildViewById(rootView, id);
            if (txtBestCoupon == null) {
                break missingId;
            }

            // Uses the camelCase id txtCartCount, so R.id.txt_cart_count would not resolve.
            id = R.id.txtCartCount;
            AppCompatTextView txtCartCount = ViewBindings.findChildViewById(rootView, id);
            if (txtCartCount == null) {
                break missingId;
            }

            id = R.id.txt_certificate;
            AppCompatTextView txtCertificate = ViewBindings.findChildViewById(rootView, id);
            if (txtCertificate == null) {
                break missingId;
            }

            id = R.id.txt_certificate_description;
            AppCompatTextView txtCertificateDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtCertificateDescription == null) {
                break missingId;
            }

            id = R.id.txt_certification_label;
            AppCompatTextView txtCertificationLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtCertificationLabel == null) {
                break missingId;
            }

            // Cast to WebView; a TextView declared under txt_creator_long_description fails here
            // with ClassCastException.
            id = R.id.txt_creator_long_description;
            WebView txtCreatorLongDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtCreatorLongDescription == null) {
                break missingId;
            }

            id = R.id.txt_creator_name;
            AppCompatTextView txtCreatorName = ViewBindings.findChildViewById(rootView, id);
            if (txtCreatorName == null) {
                break missingId;
            }

            id = R.id.txt_creator_name_2;
            AppCompatTextView txtCreatorName2 = ViewBindings.findChildViewById(rootView, id);
            if (txtCreatorName2 == null) {
                break missingId;
            }

            id = R.id.txt_creator_short_description;
            AppCompatTextView txtCreatorShortDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtCreatorShortDescription == null) {
                break missingId;
            }

            id = R.id.txt_credit_label;
            AppCompatTextView txtCreditLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtCreditLabel == null) {
                break missingId;
            }

            // Cast to WebView. Like the creator description above, the layout must declare a
            // WebView under txt_description.
            id = R.id.txt_description;
            WebView txtDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtDescription == null) {
                break missingId;
            }

            id = R.id.txt_description_label;
            AppCompatTextView txtDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtDescriptionLabel == null) {
                break missingId;
            }

            id = R.id.txt_faqs_label;
            AppCompatTextView txtFaqsLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtFaqsLabel == null) {
                break missingId;
            }

            id = R.id.txt_first_reviewer;
            AppCompatTextView txtFirstReviewer = ViewBindings.findChildViewById(rootView, id);
            if (txtFirstReviewer == null) {
                break missingId;
            }

            id = R.id.txt_language;
            AppCompatTextView txtLanguage = ViewBindings.findChildViewById(rootView, id);
            if (txtLanguage == null) {
                break missingId;
            }

            id = R.id.txt_learners_count;
            AppCompatTextView txtLearnersCount = ViewBindings.findChildViewById(rootView, id);
            if (txtLearnersCount == null) {
                break missingId;
            }

            id = R.id.txt_long_description;
            AppCompatTextView txtLongDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtLongDescription == null) {
                break missingId;
            }

            id = R.id.txt_long_description_read_more;
            AppCompatTextView txtLongDescriptionReadMore = ViewBindings.findChildViewById(rootView, id);
            if (txtLongDescriptionReadMore == null) {
                break missingId;
            }

            id = R.id.txt_module_count;
            AppCompatTextView txtModuleCount = ViewBindings.findChildViewById(rootView, id);
            if (txtModuleCount == null) {
                break missingId;
            }

            id = R.id.txt_modules_label;
            AppCompatTextView txtModulesLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtModulesLabel == null) {
                break missingId;
            }

            id = R.id.txt_mrp;
            AppCompatTextView txtMrp = ViewBindings.findChildViewById(rootView, id);
            if (txtMrp == null) {
                break missingId;
            }

            id = R.id.txt_overview_label;
            AppCompatTextView txtOverviewLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtOverviewLabel == null) {
                break missingId;
            }

            id = R.id.txt_price;
            AppCompatTextView txtPrice = ViewBindings.findChildViewById(rootView, id);
            if (txtPrice == null) {
                break missingId;
            }

            id = R.id.txt_ratings;
            AppCompatTextView txtRatings = ViewBindings.findChildViewById(rootView, id);
            if (txtRatings == null) {
                break missingId;
            }

            // The last WebView lookup, for txt_short_description.
            id = R.id.txt_short_description;
            WebView txtShortDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtShortDescription == null) {
                break missingId;
            }

            id = R.id.txt_tagline;
            AppCompatTextView txtTagline = ViewBindings.findChildViewById(rootView, id);
            if (txtTagline == null) {
                break missingId;
            }

            id = R.id.txt_taxes;
            AppCompatTextView txtTaxes = ViewBindings.findChildViewById(rootView, id);
            if (txtTaxes == null) {
                break missingId;
            }

            id = R.id.txt_title;
            AppCompatTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtTitle == null) {
                break missingId;
            }

            id = R.id.txt_validity;
            AppCompatTextView txtValidity = ViewBindings.findChildViewById(rootView, id);
            if (txtValidity == null) {
                break missingId;
            }

            // The final check. Reaching the return below means every id was found and the root
            // cast succeeded.
            id = R.id.vp_slider;
            ViewPager vpSlider = ViewBindings.findChildViewById(rootView, id);
            if (vpSlider == null) {
                break missingId;
            }

            // refreshLayout appears twice: first as rootView, whose value getRoot returns, and
            // again in the refreshLayout slot. shimmerLayoutBinding, not the raw shimmer view,
            // fills the shimmerLayout slot.
            return new CourseLandingPageBinding(refreshLayout, aboutCreatorCard,
                    aboutCreatorLabel, addUserRatingBar, back, back2, backgroundView, bottomSection,
                    btnPickAPlan, btnPostReview, btnViewMore, btnViewMoreReviews, buyButton,
                    certificateCard, dotsIndicator, emptyView, etWriteAReview, faqsCard, flBackShare,
                    flProfilePics, frameCart, highlightsLabel, imgAboutCreator, imgCertificate,
                    inactiveTabIndicator, ivCart, ivFav, ivShare, llBestCoupon, llCreditLabel,
                    llKeyHighlights, llLearnerCount, llMembership, llOutcomes, llPickAPlan,
                    llRatingsHeader, modulesCard, outcomeLabel, packageChip, parentNestedScrollView,
                    profilePic1, profilePic2, profilePic3, ratingsCard, ratingsLabel, rlBottomMain,
                    rootLayout, rvCourseToc, rvFaqs, rvPackageCourses, rvRatings, shareIcon2,
                    shimmerLayoutBinding, stickyTabs, refreshLayout, testimonialDotsIndicator,
                    testimonialLabel, testimonialSlider, txtBestCoupon, txtCartCount, txtCertificate,
                    txtCertificateDescription, txtCertificationLabel, txtCreatorLongDescription,
                    txtCreatorName, txtCreatorName2, txtCreatorShortDescription, txtCreditLabel,
                    txtDescription, txtDescriptionLabel, txtFaqsLabel, txtFirstReviewer, txtLanguage,
                    txtLearnersCount, txtLongDescription, txtLongDescriptionReadMore, txtModuleCount,
                    txtModulesLabel, txtMrp, txtOverviewLabel, txtPrice, txtRatings,
                    txtShortDescription, txtTagline, txtTaxes, txtTitle, txtValidity, vpSlider);
        }
        // Reached only through a break, with id set to the lookup that returned null.
        // getResourceName yields package:type/entry; for example, if txt_price is absent, every
        // lookup through txt_overview_label succeeds, the txt_price check breaks, and the name is
        // the app package followed by ":id/txt_price".
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException carrying the resource name. A caller inflating this
        // layout gets an unchecked exception whose message identifies the first absent view in
        // lookup order.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
