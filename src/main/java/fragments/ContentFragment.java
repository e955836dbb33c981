/*
 * Builds a centered, padded TextView in code, with no layout file, showing the tab's title above
 * the offline label.
 */
package fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

/** What a tab shows offline: its title and that it needs a connection. */
public class ContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView page = new TextView(requireContext());
        page.setGravity(Gravity.CENTER);
        page.setPadding(32, 32, 32, 32);
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments, so callers must pass a bundle carrying TAB_TITLE.
        page.setText(requireArguments().getString("TAB_TITLE") + "\n\n"
                + ApplicationLevel.getInstance().getLabel(R.string.offline_page_msg, "offline_page_msg"));
        return page;
    }
}
