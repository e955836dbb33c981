/*
 * Fills leaderboard rows in a RecyclerView. One inflater is made from the context in the
 * constructor and reused for every row. RowHolder looks up the four views once per inflated row.
 * onBindViewHolder sets the text and loads the picture through Glide.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.harikrishnan.learners.R;

import java.util.ArrayList;

/** Leaderboard rows: rank, picture, name and marks. */
public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.RowHolder> {

    private final LayoutInflater inflater;
    private final ArrayList<LeaderBoardEntity> rows;

    public LeaderBoardAdapter(Context context, ArrayList<LeaderBoardEntity> rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.leader_board_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        LeaderBoardEntity row = rows.get(position);
        // String.valueOf turns the rank into text, so setText(int) never treats it as a resource
        // id.
        holder.rank.setText(String.valueOf(row.getRank()));
        holder.name.setText(row.getName());
        holder.marks.setText(row.getMarksObtained());
        // Glide ties the load to the avatar view. A new load on a recycled view replaces the one
        // still pending for the row it showed before.
        Glide.with(holder.avatar).load(row.getProfileImageUrl()).into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView rank;
        final TextView name;
        final TextView marks;
        final ImageView avatar;

        RowHolder(View view) {
            super(view);
            rank = view.findViewById(R.id.leader_rank);
            name = view.findViewById(R.id.leader_name);
            marks = view.findViewById(R.id.leader_marks);
            avatar = view.findViewById(R.id.leader_avatar);
        }
    }
}
