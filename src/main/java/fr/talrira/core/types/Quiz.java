/*
 * Quiz items made of questions, each with a difficulty, a point value and answers flagged right or
 * not; Difficulty maps lowercase names to constants and constants to localized strings.
 */
package fr.talrira.core.types;

import android.content.Context;

import fr.talrira.core.R;

public interface Quiz extends Item {

    enum Difficulty {

        EASY,
        MEDIUM,
        HARD;

        public String getString(Context context) {
            switch (this) {
                case EASY:
                    return context.getString(R.string.easy);

                case MEDIUM:
                    return context.getString(R.string.medium);

                case HARD:
                    return context.getString(R.string.hard);
            }

            // Unreachable while the switch covers all three constants, but Java still needs a
            // return or throw after a switch that has no default.
            throw new RuntimeException();
        }

        /**
         * Matching is exact and case-sensitive: "easy" gives EASY, but "Easy", an unknown word or
         * null gives null, so callers must handle a missing difficulty.
         */
        public static Difficulty parse(String difficulty) {
            if (difficulty == null) {
                return null;
            }

            if ("easy".equals(difficulty)) {
                return EASY;

            } else if ("medium".equals(difficulty)) {
                return MEDIUM;

            } else if ("hard".equals(difficulty)) {
                return HARD;

            } else {
                return null;
            }
        }

    }

    interface Overview extends Item.Overview, Quiz {
        // No constraint
    }

    interface Detailed extends Item.Detailed, Quiz {

        Question[] getQuestions();

    }

    interface Question {

        String getKey();

        String getText();

        Difficulty getDifficulty();

        int getPoints();

        Answer[] getAnswers();

    }

    interface Answer {

        String getKey();

        String getText();

        boolean isRight();

    }

}
