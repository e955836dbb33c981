/*
 * Hosts MyCoursesFragment in courses_container below two header views and forwards submitted
 * search queries to it. The headers are public fields so the child list can switch between them,
 * and the search box is itself the large header.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import com.harikrishnan.learners.R;

import app.mycourses.MyCoursesFragment;

/**
 * The My Courses tab: a header over the user's course list. A long list (MyCoursesFragment
 * decides) swaps the small title header for the large one, a search box over the list.
 */
public class CoursesPagerFragment extends Fragment {

    public View largeListHeader;
    public View smallListHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_courses_pager, container, false);
        smallListHeader = root.findViewById(R.id.small_list_header);
        SearchView search = root.findViewById(R.id.large_list_header);
        largeListHeader = search;
        // The child is added only on first creation. After a restore, the child manager already
        // holds the restored MyCoursesFragment, and adding it again would create a second one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.courses_container, new MyCoursesFragment()).commit();
        }
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The child in courses_container is cast to MyCoursesFragment, and true marks the
            // submit as handled. Searching happens on submit only, since onQueryTextChange returns
            // false and does nothing.
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((MyCoursesFragment) getChildFragmentManager().findFragmentById(R.id.courses_container)).searchCourses(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return root;
    }
}
