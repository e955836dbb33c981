package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Assessments: their meta and questions, saving and submitting answers (scored against the key),
 * reports, leaderboards, error reports, question bookmarks (removed by CourseRoutes' bookmark/delete)
 * and file answers.
 *
 * Data: "assessments" {id: {"galridex:resource": {settings, "galridex:questions", "galridex:answers", ...}}};
 * "assessmentResults" [{_id, userId, fname, assessmentId, courseId, marksObtained, assessmentTotalMarks,
 * correctQuestions, incorrectQuestions, skippedQuestions, totalQuestions, totalTime, createdDate, answers,
 * goals, pending}]; written at run time: "assessmentAttempts" {"userId/assessmentId": {answers, totalTime}},
 * "assessmentErrorReports", "assessmentUploads" and "bookmarks" (shared with CourseRoutes).
 */
class AssessmentRoutes {

    static void register(StubServer s) {
        s.get("assessments/{id}/meta", call -> {
            JSONObject resource = assessment(call).getJSONObject("galridex:resource");
            JSONObject meta = new JSONObject();
            for (String key : new String[]{"galridex:title", "galridex:instruction", "galridex:showInstructions",
                    "galridex:assessmentType", "galridex:instantReport", "galridex:postSubmitMessage"}) {
                meta.putOpt(key, resource.opt(key));
            }
            return StubServer.Reply.json(new JSONObject().put("data", new JSONArray().put(new JSONObject()
                    .put("galridex:resource", meta).put("submitted", !results(call).isEmpty()))));
        });

        // The questions; the answer key only for a locked flow (answers are checked on the device)
        // or for the solutions of a submitted attempt, which come with that attempt's answers.
        s.get("assessments/{id}/questions", call -> {
            JSONObject assessment = new JSONObject(assessment(call).toString());
            JSONObject resource = assessment.getJSONObject("galridex:resource");
            List<JSONObject> results = results(call);
            boolean solution = call.param("solution").equals("true") && !results.isEmpty();
            if (!solution && !resource.optBoolean("galridex:lockedFlow")) {
                resource.remove("galridex:answers");
            }
            JSONObject attempt = solution ? new JSONObject().put("answers", results.get(0).optJSONObject("answers"))
                    : attempts(call).optJSONObject(attemptKey(call));
            return StubServer.Reply.json(assessment.putOpt("attempt", attempt));
        });

        s.post("assessments/{id}/questions/attempted/update", call -> {
            assessment(call);
            attempts(call).put(attemptKey(call), new JSONObject().put("answers", new JSONObject(call.param("answers")))
                    .put("totalTime", Long.parseLong(call.param("totalTime"))).put("hasSubjectiveQuestions", call.param("hasSubjectiveQuestions").equals("true")));
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.post("v1/assessments/{id}/submit", call -> {
            JSONObject attempt = attempts(call).optJSONObject(attemptKey(call));
            if (attempt == null) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "Nothing saved to submit"));
            }
            attempts(call).remove(attemptKey(call));
            JSONObject result = score(assessment(call).getJSONObject("galridex:resource"), attempt.getJSONObject("answers"))
                    .put("_id", UUID.randomUUID().toString()).put("userId", call.user.getString("userId"))
                    .put("fname", call.user.optString("fname")).put("assessmentId", call.param("id"))
                    .put("courseId", call.param("courseId")).put("totalTime", attempt.getLong("totalTime"))
                    .put("createdDate", System.currentTimeMillis()).put("answers", attempt.getJSONObject("answers"))
                    .put("pending", attempt.getBoolean("hasSubjectiveQuestions") || hasSubjectiveAnswer(assessment(call), attempt.getJSONObject("answers")));
            CourseRoutes.list(call.data, "assessmentResults").put(result);
            return StubServer.Reply.json(new JSONObject().put("response", true).put("message", "Submitted"));
        });

        // The learner's report: attempts (latest first), goals of the latest (when it has them), rank and percentile.
        s.get("v1/assessments/{id}/users", call -> {
            JSONObject resource = assessment(call).getJSONObject("galridex:resource");
            List<JSONObject> results = results(call);
            if (results.isEmpty()) {
                return StubServer.Reply.json(404, new JSONObject().put("message", "No attempt yet"));
            }
            JSONObject body = new JSONObject().put("assessment", new JSONObject().put("galridex:resource", resource));
            JSONObject latest = results.get(0);
            if (latest.optBoolean("pending")) {
                return StubServer.Reply.json(body);
            }
            JSONArray attempts = new JSONArray();
            for (JSONObject result : results) {
                attempts.put(new JSONObject(result.toString()).put("createdDate", new JSONObject().put("time", result.getLong("createdDate"))));
            }
            JSONArray goals = new JSONArray();
            for (int i = 0; latest.has("goals") && i < latest.getJSONArray("goals").length(); i++) {
                goals.put(new JSONObject(latest.getJSONArray("goals").getJSONObject(i).toString()).put("questionLevelId", latest.getString("_id")));
            }
            List<JSONObject> board = leaderboard(call);
            int below = 0;
            for (JSONObject row : board) {
                below += row.getDouble("marksObtained") < latest.getDouble("marksObtained") ? 1 : 0;
            }
            JSONObject report = new JSONObject().put("userQuestionLevelReport", new JSONArray().put(new JSONObject().put("_id", latest.getString("_id"))))
                    .putOpt("userGoalLevelReport", latest.has("goals") ? goals : null).put("userAssessmentLevelReport", attempts)
                    .put("rank", String.valueOf(rankOf(board, latest.getDouble("marksObtained"))))
                    .put("totalStudents", board.size())
                    .put("percentile", new DecimalFormat("0.00").format(board.size() > 1 ? below * 100.0 / (board.size() - 1) : 100))
                    .put("orgAssessmentLevelReport", new JSONArray().put(new JSONObject().put("totalStudents", board.size())));
            String type = resource.optString("galridex:assessmentType");
            return StubServer.Reply.json(body.put(type.startsWith("live") ? "liveReport" : "practiceReport", report));
        });

        // Every learner's latest scored result, best first; "limit"/"skip" page it.
        s.get("assessments/{id}/org/reports", call -> {
            List<JSONObject> board = leaderboard(call);
            int skip = call.param("skip").isEmpty() ? 0 : Integer.parseInt(call.param("skip"));
            int limit = call.param("limit").isEmpty() ? board.size() : Integer.parseInt(call.param("limit"));
            JSONArray rows = new JSONArray();
            for (int i = skip; i < board.size() && i < skip + limit; i++) {
                JSONObject result = board.get(i);
                rows.put(new JSONObject().put("userId", result.getString("userId")).put("fname", result.getString("fname"))
                        .put("marksObtained", result.getDouble("marksObtained")).put("rank", rankOf(board, result.getDouble("marksObtained"))));
            }
            return StubServer.Reply.json(new JSONObject().put("data", rows));
        });

        s.post("assessments/{id}/errorReport", call -> {
            assessment(call);
            if (call.param("description").trim().isEmpty()) {
                return StubServer.Reply.json(400, new JSONObject().put("message", "A description is needed"));
            }
            CourseRoutes.list(call.data, "assessmentErrorReports").put(new JSONObject().put("userId", call.user.getString("userId"))
                    .put("assessmentId", call.param("id")).put("title", call.param("title")).put("qid", call.param("qid"))
                    .put("qno", call.param("qno")).put("description", call.param("description")));
            return StubServer.Reply.json(new JSONObject().put("response", true));
        });

        s.post("bookmark/assessment/question/add", call -> {
            JSONArray bookmarks = CourseRoutes.list(call.data, "bookmarks");
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject b = bookmarks.getJSONObject(i);
                if (b.optString("userId").equals(call.user.getString("userId")) && b.optString("assessmentId").equals(call.param("assessmentId"))
                        && b.optString("questionId").equals(call.param("questionId")) && b.optString("subQuestionId").equals(call.param("subQuestionId"))) {
                    return StubServer.Reply.json(new JSONObject().put("response", false).put("message", "This question is already bookmarked"));
                }
            }
            String id = UUID.randomUUID().toString();
            bookmarks.put(new JSONObject().put("_id", id).put("type", "assessment").put("userId", call.user.getString("userId"))
                    .put("courseId", call.param("courseId")).put("assessmentId", call.param("assessmentId"))
                    .put("questionId", call.param("questionId")).put("subQuestionId", call.param("subQuestionId")));
            return StubServer.Reply.json(new JSONObject().put("response", true).put("message", "Bookmark added").put("id", id));
        });

        // A file answer (multipart part "fileToUpload"); the session comes in the query string.
        s.post("courses/{courseId}/assessments/{id}/questions/{questionId}/mobile/upload", call -> {
            if (call.file == null) {
                return StubServer.Reply.json(400, new JSONObject().put("response", false).put("message", "No file"));
            }
            JSONObject file = new JSONObject().put("name", call.file.fileName).put("size", call.file.bytes.length);
            CourseRoutes.list(call.data, "assessmentUploads").put(new JSONObject(file.toString()).put("userId", call.user.getString("userId"))
                    .put("assessmentId", call.param("id")).put("questionId", call.param("questionId")));
            return StubServer.Reply.json(new JSONObject().put("response", true).put("file", file));
        });

        s.post("courses/{courseId}/assessments/{id}/questions/{questionId}/file/delete", call -> {
            JSONArray uploads = CourseRoutes.list(call.data, "assessmentUploads");
            for (int i = 0; i < uploads.length(); i++) {
                JSONObject upload = uploads.getJSONObject(i);
                if (upload.getString("userId").equals(call.user.getString("userId")) && upload.getString("assessmentId").equals(call.param("id"))
                        && upload.getString("questionId").equals(call.param("questionId"))) {
                    uploads.remove(i);
                    return StubServer.Reply.json(new JSONObject().put("response", true));
                }
            }
            return StubServer.Reply.json(404, new JSONObject().put("message", "No such file"));
        });
    }

    private static JSONObject assessment(StubServer.Call call) throws JSONException {
        JSONObject assessment = call.data.getJSONObject("assessments").optJSONObject(call.param("id"));
        if (assessment == null) {
            throw new IllegalArgumentException("No such assessment: " + call.param("id"));
        }
        return assessment;
    }

    private static JSONObject attempts(StubServer.Call call) throws JSONException {
        return CourseRoutes.object(call.data, "assessmentAttempts");
    }

    private static String attemptKey(StubServer.Call call) throws JSONException {
        return call.user.getString("userId") + "/" + call.param("id");
    }

    /** The signed-in user's results of this assessment, latest first. */
    private static List<JSONObject> results(StubServer.Call call) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = CourseRoutes.list(call.data, "assessmentResults");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject result = all.getJSONObject(i);
            if (result.getString("assessmentId").equals(call.param("id")) && result.getString("userId").equals(call.user.getString("userId"))) {
                mine.add(result);
            }
        }
        mine.sort((a, b) -> Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
        return mine;
    }

    /** Each learner's latest scored result of this assessment, best marks first. */
    private static List<JSONObject> leaderboard(StubServer.Call call) throws JSONException {
        List<JSONObject> board = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        JSONArray all = CourseRoutes.list(call.data, "assessmentResults");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            sorted.add(all.getJSONObject(i));
        }
        sorted.sort((a, b) -> Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
        for (JSONObject result : sorted) {
            if (result.getString("assessmentId").equals(call.param("id")) && !result.optBoolean("pending") && seen.add(result.getString("userId"))) {
                board.add(result);
            }
        }
        board.sort((a, b) -> Double.compare(b.optDouble("marksObtained"), a.optDouble("marksObtained")));
        return board;
    }

    private static int rankOf(List<JSONObject> board, double marks) throws JSONException {
        int rank = 1;
        for (JSONObject row : board) {
            rank += row.getDouble("marksObtained") > marks ? 1 : 0;
        }
        return rank;
    }

    /** A typed answer to a subjective question waits for a teacher's marks. */
    private static boolean hasSubjectiveAnswer(JSONObject assessment, JSONObject answers) throws JSONException {
        for (JSONObject question : questions(assessment.getJSONObject("galridex:resource"))) {
            JSONArray answer = answers.optJSONArray(question.getString("id"));
            if (question.getString("type").equals("subjective") && answer != null && answer.length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> questions(JSONObject resource) throws JSONException {
        List<JSONObject> flat = new ArrayList<>();
        JSONArray questions = resource.getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            JSONArray group = question.optBoolean("questiongroup") ? question.getJSONArray("question") : new JSONArray().put(question);
            for (int j = 0; j < group.length(); j++) {
                flat.add(group.getJSONObject(j));
            }
        }
        return flat;
    }

    /**
     * Scores answers against the key: a question's "mark" (default 3) when the chosen options are
     * exactly the key, minus its "penalty" (default 1) when they are not, nothing when skipped;
     * totals overall and per goal ("galridex:objective").
     */
    static JSONObject score(JSONObject resource, JSONObject answers) throws JSONException {
        JSONObject key = new JSONObject();
        JSONArray keyArray = resource.getJSONObject("galridex:answers").getJSONArray("answer");
        for (int i = 0; i < keyArray.length(); i++) {
            Object option = keyArray.getJSONObject(i).getJSONObject("correctOptions").get("option");
            key.put(keyArray.getJSONObject(i).getString("questionId"), option instanceof JSONArray ? option : new JSONArray().put(option));
        }
        double marks = 0;
        double total = 0;
        int correct = 0;
        int incorrect = 0;
        int skipped = 0;
        JSONObject goals = new JSONObject();
        for (JSONObject question : questions(resource)) {
            String id = question.getString("id");
            double mark = question.optDouble("mark", 3);
            JSONArray answer = answers.optJSONArray(id) == null ? new JSONArray() : answers.getJSONArray(id);
            Set<String> chosen = new HashSet<>();
            Set<String> right = new HashSet<>();
            for (int i = 0; i < answer.length(); i++) {
                chosen.add(answer.getString(i));
            }
            for (int i = 0; key.has(id) && i < key.getJSONArray(id).length(); i++) {
                right.add(key.getJSONArray(id).getString(i));
            }
            String objective = question.optString("galridex:objective");
            if (!goals.has(objective)) {
                goals.put(objective, new JSONObject().put("goalName", objective).put("correctQuestions", 0).put("incorrectQuestions", 0)
                        .put("skipped", 0).put("totalMarks", 0).put("totalQuestions", 0).put("marksObtained", 0));
            }
            JSONObject goal = goals.getJSONObject(objective);
            String outcome = chosen.isEmpty() ? "skipped" : chosen.equals(right) ? "correctQuestions" : "incorrectQuestions";
            double gained = chosen.isEmpty() ? 0 : chosen.equals(right) ? mark : -question.optDouble("penalty", 1);
            goal.put(outcome, goal.getInt(outcome) + 1).put("totalQuestions", goal.getInt("totalQuestions") + 1)
                    .put("totalMarks", goal.getDouble("totalMarks") + mark).put("marksObtained", goal.getDouble("marksObtained") + gained);
            correct += outcome.equals("correctQuestions") ? 1 : 0;
            incorrect += outcome.equals("incorrectQuestions") ? 1 : 0;
            skipped += outcome.equals("skipped") ? 1 : 0;
            marks += gained;
            total += mark;
        }
        JSONArray goalArray = new JSONArray();
        for (int i = 0; goals.names() != null && i < goals.names().length(); i++) {
            goalArray.put(goals.getJSONObject(goals.names().getString(i)));
        }
        return new JSONObject().put("marksObtained", marks).put("assessmentTotalMarks", total).put("correctQuestions", correct)
                .put("incorrectQuestions", incorrect).put("skippedQuestions", skipped).put("totalQuestions", correct + incorrect + skipped)
                .put("goals", goalArray);
    }
}
