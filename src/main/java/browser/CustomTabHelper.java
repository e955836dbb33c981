package browser;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** Opens links in a custom tab. */
public class CustomTabHelper {

    private final CustomTabsIntent customTabsIntent;

    public CustomTabHelper(CustomTabsIntent customTabsIntent) {
        this.customTabsIntent = customTabsIntent;
    }

    public void launchUrl(Context context, Uri uri) {
        customTabsIntent.launchUrl(context, uri);
    }
}
