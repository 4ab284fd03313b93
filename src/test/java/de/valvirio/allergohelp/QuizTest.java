/*
 * Plays the quiz reached from the knowledge tab's last row. It taps answers by list position,
 * submits with the right nav button and moves on with the forward button, and each step leaves a
 * new FragmentQuiz on top. The counts on the result page follow from the exact taps made across
 * the four questions, so changing the question data changes these numbers.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/**
 * Job 5: questions from content.sqlite, answers shown right or wrong, the result page and a new
 * round.
 */
public class QuizTest extends AppRunner {

	private static FragmentQuiz openQuiz(ActivityMain main) {
		FragmentKnowledge knowledge = selectTab(main, "TAB_WISSEN");
		// Using the adapter count as a list position hits the last row, because positions run one
		// above adapter indexes; that row is Quiz.
		knowledge.getListView().performItemClick(null, knowledge.getListAdapter().getCount(), 0);
		return (FragmentQuiz) top(main);
	}

	private static String header(FragmentQuiz quiz) {
		return ((TextView) quiz.getView().findViewById(R.id.textViewHeaderTitle)).getText().toString();
	}

	private static int answerColor(FragmentQuiz quiz, int index) {
		// A null convertView forces a fresh row, so the color reflects the adapter's current
		// marking and not a reused view.
		return ((TextView) quiz.getListAdapter().getView(index, null, quiz.getListView()).findViewById(R.id.label)).getCurrentTextColor();
	}

	/** Taps the answers (0-based), shows them and goes on to the next question. */
	private static FragmentQuiz answer(ActivityMain main, FragmentQuiz quiz, int... answers) {
		for (int answer : answers)
			quiz.getListView().performItemClick(null, answer + 1, 0);
		// Submitting marks the answers, which answersShowRightAndWrong checks. Forward then shows
		// the next question, or the result page after the last one.
		click(quiz, R.id.buttonNavRight);
		click(quiz, R.id.imgBtnForward);
		return (FragmentQuiz) top(main);
	}

	@Test
	public void answerWithoutChoiceAlerts() {
		ActivityMain main = openMain();
		FragmentQuiz quiz = openQuiz(main);
		assertEquals("Frage 1/4", header(quiz));

		// Submitting with nothing chosen raises the alert and leaves the same fragment on top.
		click(quiz, R.id.buttonNavRight);

		assertEquals("Antworten!", shadowOfAlert().getTitle());
		assertSame(quiz, top(main));
	}

	private static org.robolectric.shadows.ShadowAlertDialog shadowOfAlert() {
		return org.robolectric.Shadows.shadowOf(latestAlert());
	}

	@Test
	public void answersShowRightAndWrong() {
		ActivityMain main = openMain();
		FragmentQuiz quiz = openQuiz(main);

		// Position 2 is answer index 1, a wrong choice. After submitting, the right answer 0 turns
		// to the right color, while the chosen 1 and the untouched 2 both show the wrong color.
		quiz.getListView().performItemClick(null, 2, 0);
		click(quiz, R.id.buttonNavRight);

		int right = main.getResources().getColor(R.color.listQuizRight);
		int wrong = main.getResources().getColor(R.color.listQuizWrong);
		assertEquals(right, answerColor(quiz, 0));
		assertEquals(wrong, answerColor(quiz, 1));
		assertEquals(wrong, answerColor(quiz, 2));
		assertEquals(1, quiz.wrongAnswerMakeCounter);

		click(quiz, R.id.imgBtnForward);
		FragmentQuiz next = (FragmentQuiz) top(main);
		assertNotSame(quiz, next);
		assertEquals("Frage 2/4", header(next));
	}

	@Test
	public void resultPageCountsAndRepeatStartsAgain() {
		ActivityMain main = openMain();
		FragmentQuiz quiz = openQuiz(main);
		// There are six taps over four questions: 1 + 2 + 2 + 1. The result page counts 5 right
		// and 1 wrong, so exactly one tap in the round is a wrong answer.
		quiz = answer(main, quiz, 0);
		quiz = answer(main, quiz, 0, 1);
		quiz = answer(main, quiz, 0, 1);
		FragmentQuiz result = answer(main, quiz, 0);

		String html = page(result);
		assertEquals("Ergebnis", header(result));
		assertTrue(html.contains("Fragen: 4"));
		assertTrue(html.contains("Richtige Antworten: 5"));
		assertTrue(html.contains("Falsche Antworten: 1"));

		// On the result page the right nav button starts a new round at question 1, with
		// answerMakeCounter back to 0.
		click(result, R.id.buttonNavRight);
		FragmentQuiz again = (FragmentQuiz) top(main);
		assertEquals("Frage 1/4", header(again));
		assertEquals(0, again.answerMakeCounter);
	}
}
