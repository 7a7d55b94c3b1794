/*
 * Maps each display mode to the class that reads a quiz from JSON. The detailed reader turns a
 * "questions" array into QuestionImpl objects, each of which builds its own AnswerImpl array from
 * the question's "answers". Questions and answers that lack required fields are dropped rather
 * than failing the whole quiz, so the arrays can be shorter than the JSON. The overview reader
 * adds nothing to the generic one.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Quiz;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum QuizBuilder implements Builder<Quiz> {

    OVERVIEW(QuizBuilder.Overview.class),
    DETAILED(QuizBuilder.Detailed.class);

    ;

    private Class<? extends Quiz> mClass;

    private QuizBuilder(Class<? extends Quiz> cls) {
        mClass = cls;
    }

    @Override
    public Class<? extends Quiz> getItemClass() {
        return mClass;
    }

// ###################################
// Classes

    private static class AnswerImpl implements Quiz.Answer {

        /**
         * Immutable answer; QuestionImpl only creates it with a non-empty key and text.
         */
        private final String mKey, mText;
        private final boolean mRightAnswer;

        public AnswerImpl(String key, String text, boolean right) {
            mKey = key;
            mText = text;
            mRightAnswer = right;
        }

        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public boolean isRight() {
            return mRightAnswer;
        }
    }

    /**
     * One question with its filtered answers; Detailed only constructs it after checking points,
     * key, text, difficulty and a non-empty answers array.
     */
    private static class QuestionImpl implements Quiz.Question {

        private final String mKey, mText;
        private final int mPoints;
        private final Quiz.Difficulty mDifficulty;
        private final Quiz.Answer[] mAnswers;

        public QuestionImpl(String key, String text, int points, Quiz.Difficulty difficulty, JSONArray answers) {
            mKey = key;
            mText = text;
            mPoints = points;
            mDifficulty = difficulty;

            int answerCount = answers.length();
            boolean oneRightAnswer = false;
            List<Quiz.Answer> list = new ArrayList<Quiz.Answer>(answerCount);
            for (int i = 0; i < answerCount; ++i) {
                JSONObject answerObj = answers.optJSONObject(i);
                String answerKey = answerObj.optString("id", null);
                String answerText = answerObj.optString("text", null);
                // An answer is kept only with a non-empty "id" and "text"; "rightAnswer" defaults
                // to false, so several answers or none may be marked right.
                if (answerKey != null && answerKey.length() > 0
                        && answerText != null && answerText.length() > 0) {

                    boolean answerRight = answerObj.optBoolean("rightAnswer", false);
                    if (!oneRightAnswer && answerRight)
                        oneRightAnswer = true;

                    list.add(new AnswerImpl(answerKey, answerText, answerRight));
                }
            }

            // Because this filter runs after Detailed checked only the raw array length, a
            // question whose answers all fail it ends up with an empty array.
            mAnswers = list.toArray(new Quiz.Answer[list.size()]);
        }

        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public int getPoints() {
            return mPoints;
        }

        @Override
        public Quiz.Difficulty getDifficulty() {
            return mDifficulty;
        }

        @Override
        public Quiz.Answer[] getAnswers() {
            return mAnswers;
        }
    }


    static class Detailed extends GenericBuilder.Detailed implements Quiz.Detailed {

        private final Quiz.Question[] mQuestions;

        Detailed(String id, String displayMode, JSONObject item, Location self) {
            super(id, displayMode, item);

            JSONArray questions = arrayValue(item, "questions", null);
            if (questions == null) {
                // A missing "questions" array gives an empty array rather than null.
                mQuestions = new Quiz.Question[0];
            }
            else {
                int questionCount = questions.length();
                ArrayList<Quiz.Question> list = new ArrayList<Quiz.Question>(questionCount);
                for (int i = 0; i < questionCount; ++i) {
                    // Non-object entries come back as null from optJSONObject and are skipped.
                    JSONObject questionObj = questions.optJSONObject(i);
                    if (questionObj != null) {
                        String key = questionObj.optString("id", null);
                        String text = questionObj.optString("text", null);
                        int points = questionObj.optInt("points", 0);
                        Quiz.Difficulty diff = Quiz.Difficulty.parse(questionObj.optString("difficulty", null));

                        JSONArray answers = questionObj.optJSONArray("answers");

                        // Every condition must hold, so for example an entry with "points": 0 or
                        // an empty "text" is dropped.
                        if (points > 0 && key != null && key.length() > 0 && text != null && text.length() > 0
                                && diff != null && answers != null && answers.length() > 0) {

                            list.add(new QuestionImpl(key, text, points, diff, answers));
                        }
                    }
                }

                // Kept questions stay in their JSON order.
                mQuestions = list.toArray(new Quiz.Question[list.size()]);
            }
        }

        @Override
        public Quiz.Question[] getQuestions() {
            return mQuestions;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Quiz.Overview {

        Overview(String id, String displayMode, JSONObject item) {
            super(id, displayMode, item);
        }
    }
}
