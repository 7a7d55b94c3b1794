/*
 * Shows a quiz in a dialog where each question can be answered once. Every answer and the running
 * totals are stored in default shared preferences under keys built from the quiz source.
 * onCreateView reads the quiz and the expected totals from saved state or arguments, in the format
 * written by saveToBundle. It then builds one view per question with its answer rows and colors
 * each score from the stored answer. A tap on an unanswered row records the result, updates score,
 * maximum and answered count, and locks the question. A preference listener, registered between
 * onStart and onStop, refreshes the score header whenever the answered count changes, and a scroll
 * listener hides the floating score overlay once the in-page threshold comes into view.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Quiz.Answer;
import fr.talrira.ui.R;

/**
 * # Quiz Fragment
 * <p/>
 * provides a fragment to display a Quiz in a {@code DialogFragment}
 */
public class QuizFragment extends DialogFragment {
    public static final String TAG = "QUIZ_DIALOG";

    /**
     * Kept so onSaveInstanceState can write the same quiz and totals back; they stay null and zero
     * until onCreateView has run.
     */
    private Quiz.Detailed mQuiz = null;
    private int mMax = 0, mCount = 0;
    /**
     * Created in onCreateView, so it is null before the view exists; onStart and onStop check for
     * that before registering or unregistering it.
     */
    private OnSharedPreferenceChangeListener mListener = null;

    public QuizFragment() {
        // Set in the constructor so the no-title style and quiz theme are already in place when
        // onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Quiz);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no saved state the fragment arguments are read instead; both bundles use the keys
        // written by saveToBundle.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        final Quiz.Detailed quiz = mQuiz = bundleToQuiz(savedInstanceState);
        final int count = mCount = bundleToCount(savedInstanceState);
        final int max = mMax = bundleToMax(savedInstanceState);

        final Context context = inflater.getContext();

        // If the inflater's context is not an Activity, a new inflater is taken from the wrapper's
        // base context; any other kind of context aborts. The preferences below still use the
        // original context.
        if (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                inflater = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        final View view = inflater.inflate(R.layout.fragment_quiz, container, false);
        final Resources res = getResources();

        final ViewGroup questions = (ViewGroup) view.findViewById(R.id.quiz_questions);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String source = quiz.getSource();
        final String url = quiz.getFullId();
        url.lastIndexOf('/', url.lastIndexOf('/') - 1);

        // Quiz-wide totals are stored per source, so every quiz with the same source shares one
        // score, maximum and answered count.
        final String quizScoreKey = source + ":quiz::score";
        final String quizMaxKey = source + ":quiz::max";
        final String quizCountKey = source + ":quiz:answered";

        final int total = quiz.getQuestions().length;

        final int red = Color.argb(127, 255, 0, 0);
        final int green = Color.argb(127, 0, 255, 0);
        final int gray = Color.argb(127, 170, 170, 170);

        // Gives the 1-based position shown in each header, e.g. the second of five questions reads
        // "Question 2 / 5" in the localized form.
        int i = 0;
        for (final Quiz.Question question : quiz.getQuestions()) {
            final String key = source + ":quiz:" + question.getKey();
            // Null means unanswered, "true" means answered correctly, and any other value is the
            // key of the wrong answer that was chosen.
            final String answer = prefs.getString(key, null);
            final View theQuestion = inflater.inflate(R.layout.quiz_question, questions, false);
            ((TextView) theQuestion.findViewById(R.id.quiz_question_number)).setText(res.getString(R.string.question) + ' ' + (++i) + " / " + total);
            final TextView info = (TextView) theQuestion.findViewById(R.id.quiz_question_info);
            final int points = question.getPoints();
            info.setText(question.getDifficulty().getString(context) + " (" + res.getQuantityString(R.plurals.number_of_points, points, points) + ')');
            ((TextView) theQuestion.findViewById(R.id.quiz_question_text)).setText(question.getText());
            final TextView score = (TextView) theQuestion.findViewById(R.id.quiz_question_score);
            if ("true".equals(answer)) {
                score.setBackgroundColor(green);
                score.setText(res.getQuantityString(R.plurals.number_of_points, points, points));
            } else {
                // Unanswered questions get a gray score and wrong ones a red score, both showing
                // zero points.
                score.setBackgroundColor(answer == null ? gray : red);
                score.setText(res.getQuantityString(R.plurals.number_of_points, 0, 0));
            }
            final ViewGroup answers = (ViewGroup) theQuestion.findViewById(R.id.quiz_question_answers);
            for (final Answer a : question.getAnswers()) {
                View theAnswer = inflater.inflate(R.layout.quiz_answer, answers, false);
                final RadioButton radio = (RadioButton) theAnswer.findViewById(R.id.radiobutton);
                ((TextView) theAnswer.findViewById(R.id.text)).setText(a.getText());
                final ImageView state = (ImageView) theAnswer.findViewById(R.id.answer_state);
                // Only rows of unanswered questions get a click listener; already answered
                // questions are drawn locked, with the earlier choice marked.
                if (answer == null) {
                    theAnswer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            radio.setChecked(true);
                            if (a.isRight()) {
                                // The answered count, score and maximum are each read back from
                                // preferences and incremented, so totals accumulate across every
                                // question sharing this source.
                                int count = prefs.getInt(quizCountKey, 0) + 1;
                                int score = prefs.getInt(quizScoreKey, 0) + points;
                                int max = prefs.getInt(quizMaxKey, 0) + points;
                                prefs.edit().putString(key, "true").putInt(quizScoreKey, score).putInt(quizMaxKey, max).apply();
                                // The count is written in a second edit after score and maximum,
                                // so by the time the listener reacts to the count key the score
                                // and maximum already hold their new values.
                                prefs.edit().putInt(quizCountKey, count).apply();
                                score(green, points);
                            } else {
                                // A wrong answer stores its own key, adds the question's points
                                // only to the maximum, and leaves the score unchanged.
                                int count = prefs.getInt(quizCountKey, 0) + 1;
                                int max = prefs.getInt(quizMaxKey, 0) + points;
                                prefs.edit().putString(key, a.getKey()).putInt(quizMaxKey, max).apply();
                                prefs.edit().putInt(quizCountKey, count).apply();
                                state.setImageResource(R.drawable.ic_wrong_answer);
                                score(red, 0);
                            }
                            // Finds the index of the first right answer, which matches the child
                            // index because the rows were added in the same order. If no answer is
                            // right, i ends equal to the answer count and no row gets the
                            // right-answer mark.
                            int i = 0;
                            for (Answer as : question.getAnswers()) {
                                if (as.isRight()) break;
                                i++;
                            }
                            // lock the question and mark the right answer
                            for (int j = 0, ans = answers.getChildCount(); j < ans; j++) {
                                final View answer = answers.getChildAt(j);
                                // Removing every row listener locks the question, so a second tap
                                // cannot count it twice.
                                answer.setOnClickListener(null);
                                if (j == i) {
                                    ((ImageView) answer.findViewById(R.id.answer_state)).setImageResource(R.drawable.ic_right_answer);
                                }
                            }
                        }

                        // Updates this question's score label; a right answer shows its full
                        // points on green and a wrong one shows zero on red.
                        private void score(int color, int pts) {
                            score.setBackgroundColor(color);
                            score.setText(res.getQuantityString(R.plurals.number_of_points, pts, pts));
                        }
                    });
                } else if ("true".equals(answer) && a.isRight()) {
                    // A stored "true" marks the right row as the chosen one.
                    radio.setChecked(true);
                    state.setImageResource(R.drawable.ic_right_answer);
                } else if (answer.equals(a.getKey())) {
                    // The stored wrong-answer key selects the row the user picked; every other row
                    // stays unmarked.
                    radio.setChecked(true);
                    state.setImageResource(R.drawable.ic_wrong_answer);
                }
                answers.addView(theAnswer);
            }
            questions.addView(theQuestion);
        }
        final ScrollView scroll = (ScrollView) view.findViewById(R.id.quiz);
        final View child = scroll.getChildAt(0);
        // The threshold view must lie inside the scroll view's child, because the scroll listener
        // walks up parents from it until it reaches that child.
        final View threshold = child.findViewById(R.id.overlay_threshold);
        final View score = view.findViewById(R.id.quiz_score);
        final View scoreOverlay = view.findViewById(R.id.quiz_score_overlay);
        // Both the score block and its overlay take the main color for the quiz source.
        final int color = App.Colors.MAIN.getColor(source);
        score.setBackgroundColor(color);
        scoreOverlay.setBackgroundColor(color);

        final TextView myScore = (TextView) score.findViewById(R.id.quiz_my_score);
        final TextView myScoreOverlay = (TextView) scoreOverlay.findViewById(R.id.quiz_my_score_overlay);
        final TextView answeredQuestions = (TextView) score.findViewById(R.id.quiz_answered_questions);

        ((TextView) score.findViewById(R.id.quiz_max_score)).setText(String.valueOf(max));

        final ViewTreeObserver vto = scroll.getViewTreeObserver();

        // hide the score overlay once the threshold view scrolls into sight
        final OnScrollChangedListener onScroll = new OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Sums the top offsets up the parent chain to get the threshold's position inside
                // the scrolled content.
                int thresholdOffset = 0;
                View answerView = threshold;
                while (answerView != child) {
                    thresholdOffset += answerView.getTop();
                    answerView = (View) answerView.getParent();
                }
                // Negative once the threshold is above the viewport's bottom edge. For example,
                // with an offset of 1500, a height of 800 and scrollY 600 the result is 100 and
                // the overlay stays visible; at scrollY 800 it is -100 and the overlay is hidden.
                int scrollDistanceUntilThreshold = thresholdOffset - scroll.getScrollY() - scroll.getHeight();
                scoreOverlay.setVisibility(scrollDistanceUntilThreshold < 0 ? View.GONE : View.VISIBLE);
            }
        };

        vto.addOnScrollChangedListener(onScroll);

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself so the overlay check runs once before the first draw, after
                // layout has given the views their positions.
                scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                onScroll.onScrollChanged();
                return true;
            }
        });

        // Reacts only to the answered-count key. It refreshes the answered count against the
        // TOTAL_COUNT argument and shows score over maximum in both the score block and its
        // overlay.
        mListener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (quizCountKey.equals(key)) {
                    int c = prefs.getInt(quizCountKey, 0);
                    answeredQuestions.setText(String.valueOf(c) + " / " + String.valueOf(count));
                    int s = prefs.getInt(quizScoreKey, 0), m = prefs.getInt(quizMaxKey, 0);
                    String s_m = String.valueOf(s) + " / " + String.valueOf(m);
                    myScore.setText(s_m);
                    myScoreOverlay.setText(s_m);
                }
            }
        };

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (mListener != null) {
            prefs.registerOnSharedPreferenceChangeListener(mListener);
            // Called once by hand with the count key so the header is filled as soon as the dialog
            // starts, before any answer is given.
            mListener.onSharedPreferenceChanged(prefs, mQuiz.getSource() + ":quiz:answered");
        }
        if (getDialog().getWindow().isFloating()) {
            final float scale = getResources().getDisplayMetrics().density;
            // 480 density-independent pixels converted to pixels; for example, at density 2.0 the
            // floating dialog is 960 px wide.
            final int width = Math.round(480 * scale);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (mListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(mListener);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Lets the user dismiss the quiz with back or by tapping outside it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Rebuilds the quiz from the nested "QUIZ" bundle and casts it to the detailed type.
     */
    private static Quiz.Detailed bundleToQuiz(Bundle source) {
        return (Quiz.Detailed) Bundleable.Extractor.fromBundle(source.getBundle("QUIZ"));
    }

    private static int bundleToCount(Bundle b) {
        return b.getInt("TOTAL_COUNT", 0);
    }

    private static int bundleToMax(Bundle b) {
        return b.getInt("TOTAL_POINTS", 0);
    }

    /**
     * Writes the three keys read by the bundleTo methods; it serves both for building arguments
     * and for saved state.
     */
    public static void saveToBundle(Bundle bundle, Quiz.Detailed quiz, int count, int max) {
        bundle.putBundle("QUIZ", quiz.toBundle());
        bundle.putInt("TOTAL_COUNT", count);
        bundle.putInt("TOTAL_POINTS", max);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Quiz.Detailed quiz = mQuiz;
        final int count = mCount, max = mMax;
        // The quiz is null when no view was ever created, and in that case nothing is saved.
        if (quiz != null) {
            saveToBundle(outState, quiz, count, max);
        }
    }
}
