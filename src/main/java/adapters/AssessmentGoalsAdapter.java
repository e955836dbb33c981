/*
 * Binds each goal's result from an assessment report into one card of a RecyclerView.
 * onCreateViewHolder inflates assessment_goal_item, and GoalHolder looks up its three text views
 * once per inflated card. onBindViewHolder then fills them from the entity at that position. The
 * adapter keeps the list it was given, so later changes to that list show only once the caller
 * notifies the adapter.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.harikrishnan.learners.R;

import java.util.ArrayList;

/** The goal-wise cards of a course assessment report: marks and correct/incorrect/skipped per goal. */
public class AssessmentGoalsAdapter extends RecyclerView.Adapter<AssessmentGoalsAdapter.GoalHolder> {

    private final ArrayList<AssessmentGoalsEntity> goals;

    public AssessmentGoalsAdapter(ArrayList<AssessmentGoalsEntity> goals) {
        this.goals = goals;
    }

    @NonNull
    @Override
    public GoalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GoalHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_goal_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GoalHolder holder, int position) {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        AssessmentGoalsEntity goal = goals.get(position);
        holder.title.setText(goal.getGoalTitle());
        // The marks line is the looked-up label followed by obtained over total. For example, 7 of
        // 10 marks ends the text with ": 7/10".
        holder.marks.setText(appLevel.getLabel(R.string.your_marks, "your_marks") + ": " + goal.getMarksObtained() + "/" + goal.getTotalMarks());
        // Builds one line from the three counts and the total. For example, 5 correct, 3 incorrect
        // and 2 skipped of 10 gives "<correct> 5, <incorrect> 3, <skipped> 2 / 10", with each
        // label from getLabel.
        holder.counts.setText(appLevel.getLabel(R.string.correct, "correct") + " " + goal.getCorrectQuestions() + ", "
                + appLevel.getLabel(R.string.incorrect, "incorrect") + " " + goal.getIncorrectQuestions() + ", "
                + appLevel.getLabel(R.string.skipped, "skipped") + " " + goal.getSkipped() + " / " + goal.getTotalQuestions());
    }

    @Override
    public int getItemCount() {
        return goals.size();
    }

    /**
     * Views are found once, when the card is inflated, so rebinding a recycled card does not
     * search its layout again.
     */
    static class GoalHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView marks;
        final TextView counts;

        GoalHolder(View view) {
            super(view);
            title = view.findViewById(R.id.goal_title);
            marks = view.findViewById(R.id.goal_marks);
            counts = view.findViewById(R.id.goal_counts);
        }
    }
}
