/*
 * Shows one closable Chip per filter in a list shared with MyCoursesFragment. Closing a chip first
 * tells the fragment, then removes the filter from that same list. Only that one removal is
 * announced, so the other chips stay bound and slide into place.
 */
package adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.models.VerticalFilter;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import app.mycourses.MyCoursesFragment;

/** The row of chips for the filters applied to My Courses; closing a chip removes its filter. */
public class SelectedFilterAdapter extends RecyclerView.Adapter<SelectedFilterAdapter.ChipHolder> {

    private final MyCoursesFragment fragment;
    private final ArrayList<VerticalFilter> filters;

    public SelectedFilterAdapter(MyCoursesFragment fragment, ArrayList<VerticalFilter> filters) {
        this.fragment = fragment;
        this.filters = filters;
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The chip is built in code rather than inflated, and every chip gets a close icon.
        Chip chip = new Chip(parent.getContext());
        chip.setCloseIconVisible(true);
        return new ChipHolder(chip);
    }

    @Override
    public void onBindViewHolder(ChipHolder holder, int position) {
        Chip chip = (Chip) holder.itemView;
        chip.setText(filters.get(position).getTitle());
        chip.setOnCloseIconClickListener(v -> {
            // The position is read when the chip is closed, because earlier removals shift later
            // chips and make the bound position stale.
            int at = holder.getBindingAdapterPosition();
            // The fragment hides the row when this was the last chip, so it gets the list as it was.
            fragment.onFilterRemoved(filters.get(at), filters);
            filters.remove(at);
            // Announcing a single removal keeps the other chips as they are, unlike a full
            // refresh.
            notifyItemRemoved(at);
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        ChipHolder(Chip chip) {
            super(chip);
        }
    }
}
