package browser;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** Opens links in a custom tab of the given browser. */
public class CustomTabHelper {

    private final CustomTabsIntent customTabsIntent;

    public CustomTabHelper(String browserPackage) {
        customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
        customTabsIntent.intent.setPackage(browserPackage);
    }

    public void launchUrl(Context context, Uri uri) {
        customTabsIntent.launchUrl(context, uri);
    }
}
