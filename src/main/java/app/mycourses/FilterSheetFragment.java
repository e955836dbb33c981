/*
 * Lets the user tick filters on a bottom sheet built entirely in code. The filter list arrives as
 * a Serializable argument under "FILTERS", and each filter gets one CheckBox. Apply copies each
 * tick back into the filter object at the same index, dismisses the sheet and asks the parent
 * MyCoursesFragment to show the chips. Clear dismisses the sheet and hands off to clearFilters.
 * The sheet must be shown as a child of MyCoursesFragment.
 */
package app.mycourses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.models.VerticalFilter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.harikrishnan.learners.R;

import java.util.ArrayList;

/** Lets the user tick the filters My Courses is narrowed by; applying reloads the list. */
public class FilterSheetFragment extends BottomSheetDialogFragment {

    public static FilterSheetFragment newInstance(ArrayList<VerticalFilter> filters) {
        FilterSheetFragment sheet = new FilterSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable("FILTERS", filters);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        ArrayList<VerticalFilter> filters = (ArrayList<VerticalFilter>) requireArguments().getSerializable("FILTERS");
        LinearLayout sheet = new LinearLayout(requireContext());
        sheet.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so this padding does not scale with screen density.
        sheet.setPadding(32, 32, 32, 32);
        // boxes is filled in the same order as filters, and Apply relies on the matching indexes.
        ArrayList<CheckBox> boxes = new ArrayList<>();
        for (VerticalFilter filter : filters) {
            CheckBox box = new CheckBox(requireContext());
            box.setText(filter.getTitle());
            box.setChecked(filter.isSelected());
            sheet.addView(box);
            boxes.add(box);
        }
        // The parent is cast when the view is built, so the sheet must be shown from
        // MyCoursesFragment's child fragment manager.
        MyCoursesFragment courses = (MyCoursesFragment) getParentFragment();
        Button apply = new Button(requireContext());
        apply.setText(app.getLabel(R.string.apply, "apply"));
        apply.setOnClickListener(v -> {
            // Writes the ticks into the filter objects read from the arguments before the parent
            // is told to redraw.
            for (int i = 0; i < filters.size(); i++) filters.get(i).setSelected(boxes.get(i).isChecked());
            dismiss();
            courses.showSelectedFilters();
        });
        Button clear = new Button(requireContext());
        clear.setText(app.getLabel(R.string.clear, "clear"));
        clear.setOnClickListener(v -> {
            dismiss();
            // Clearing leaves the ticks untouched here and lets the parent reset the filters.
            courses.clearFilters();
        });
        sheet.addView(apply);
        sheet.addView(clear);
        return sheet;
    }
}
