/*
 * Lists the session's questions in a ListView, each row showing its number, a status label and a
 * colour, and hands a tap to the hosting player, which opens that page and closes the drawer. The
 * adapter wraps the very list AssessmentSession returns, so status changes the player makes to
 * those entries show once the static refreshList is called.
 */
package com.galridex.reader.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.QuestionEntity;
import com.harikrishnan.learners.R;

import java.util.ArrayList;
import java.util.List;

import utils.AssessmentSession;

/**
 * The player's drawer: every question of the session with its status (answered, skipped, not
 * visited; in solution mode its mark colour). Tapping one opens it and closes the drawer.
 */
public class AssessmentLeftFragment2 extends Fragment {

    /** The session's questions, whose status the player updates as pages are left. */
    public static List<QuestionEntity> questionList = new ArrayList<>();
    /**
     * Static so refreshList can reach it; null until the first view is built, and replaced each
     * time onCreateView runs.
     */
    private static ArrayAdapter<QuestionEntity> listAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_assessment_left, container, false);
        questionList = AssessmentSession.getInstance().getQuestions();
        listAdapter = new ArrayAdapter<QuestionEntity>(requireContext(), android.R.layout.simple_list_item_1, questionList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView inflates or reuses the simple_list_item_1 row and fills it with
                // the item's toString, which the next lines overwrite.
                TextView row = (TextView) super.getView(position, convertView, parent);
                QuestionEntity question = getItem(position);
                String status = question.getQuestionStatus();
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                // Example: the first question, answered, reads "1. " plus the answered label; any
                // status other than answered or skipped falls to the not-visited label.
                row.setText((position + 1) + ". " + (status.equals("answered") ? appLevel.getLabel(R.string.answered, "answered")
                        : status.equals("skipped") ? appLevel.getLabel(R.string.skipped, "skipped") : appLevel.getLabel(R.string.notvisited, "notvisited")));
                // A non-zero revise colour wins over the status colours; zero, which is also the
                // value of Color.TRANSPARENT, counts as none.
                row.setBackgroundColor(question.getReviseListColor() != 0 ? question.getReviseListColor()
                        : status.equals("answered") ? getResources().getColor(R.color.green_button)
                        : status.equals("skipped") ? getResources().getColor(R.color.galridex_red_light) : Color.TRANSPARENT);
                return row;
            }
        };
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The cast requires the fragment to be hosted by AssessmentPlayerActivity2; the row
            // position is used as the page index, since rows follow the question list order.
            AssessmentPlayerActivity2 player = (AssessmentPlayerActivity2) requireActivity();
            player.goToPage(position);
            player.toggleDrawer();
        });
        return listView;
    }

    public static void refreshList() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
