/*
 * Supplies ViewPager pages built in code, one centred TextView per offer. The offers array is read
 * from the saved org config once, in the constructor. A later config change therefore shows only
 * in a new adapter. Each page view also serves as its own key, which instantiateItem returns and
 * isViewFromObject compares by identity.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import org.json.JSONArray;

import utils.AppPreferences;

/**
 * The store's offers, from the saved org config ("offers": [{title, text}]), one page each.
 * Pages are plain views, so the fragment manager is not needed; aspectRatio is the page's height
 * over its width.
 */
public class OfferPagerAdapter extends PagerAdapter {

    private final Context context;
    private final JSONArray offers;
    private final float aspectRatio;

    public OfferPagerAdapter(FragmentManager fragmentManager, Context context, float aspectRatio) {
        this.context = context;
        this.aspectRatio = aspectRatio;
        JSONArray configured = AppPreferences.getInstance(context).getOrgConfig().optJSONArray("offers");
        // When "offers" is missing or not an array, an empty array is used instead, so getCount is
        // 0 and no pages are built.
        offers = configured == null ? new JSONArray() : configured;
    }

    @Override
    public int getCount() {
        return offers.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(Color.WHITE);
        // Pages alternate between two background colours by even or odd position.
        page.setBackgroundColor(position % 2 == 0 ? 0xFF283593 : 0xFF00695C);
        // The minimum height is half of width times ratio. For example, a width of 1080 with a
        // ratio of 0.5 gives 270. Before the container is laid out its width is 0, which gives 0.
        page.setMinHeight((int) (container.getWidth() * aspectRatio / 2));
        // optString returns an empty string for a missing key, so an offer without a title shows
        // an empty first line.
        page.setText(offers.optJSONObject(position).optString("title") + "\n"
                + offers.optJSONObject(position).optString("text"));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added for this position.
        container.removeView((View) object);
    }
}
