/*
 * Exercises the knowledge tab after a full start, so the rows are whatever the start-up update
 * stored. It opens item pages, checks how video placeholders became internal links, and follows a
 * link into ActivityVideoPlayer using the intent that link produced. The player tests build the
 * activity with Robolectric and call the VideoView's prepared listener by hand, so playback starts
 * at a point the test controls.
 */
package de.valvirio.allergohelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 3 and 4: the downloaded knowledge items, their pages with video links, and the player.
 */
public class KnowledgeTest extends AppRunner {

	@Test
	public void itemsOpenTheirPagesAndVideoLinksStartThePlayer() {
		// startApp is used instead of openMain because the rows checked here are those the
		// start-up download stored.
		ActivityMain main = startApp();
		FragmentKnowledge knowledge = selectTab(main, "TAB_WISSEN");
		ListAdapter rows = knowledge.getListAdapter();
		// There are six rows: the five downloaded items, as StartTest counts them, plus the Quiz
		// row last at index 5.
		assertEquals(6, rows.getCount());
		assertEquals("Quiz", rows.getItem(5));

		// item uid 8 (third row) carries two video links, each to its own clip
		knowledge.getListView().performItemClick(null, 3, 0);
		Fragment details = top(main);
		String html = page(details);
		assertTrue(html.contains("Ablauf einer Injektion"));
		assertTrue(html.contains("Die Spritze wird unter die Haut"));
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of matches even when a link ends the page. One match per clip means each
		// placeholder was replaced exactly once.
		assertEquals(1, html.split("intern:video/play/film1", -1).length - 1);
		assertEquals(1, html.split("intern:video/play/film2", -1).length - 1);
		assertFalse(html.contains("{video}"));

		WebView webView = (WebView) details.getView().findViewById(R.id.webView);
		// The intern: scheme is taken over by the client, which starts the player instead of
		// loading a page.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intern:video/play/film1"));
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityVideoPlayer.class.getName(), play.getComponent().getClassName());

		// The intent from the link starts a fresh player, so the extra the client set must name
		// film1 for the URI check below to pass.
		ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoPlayer);
		assertEquals("android.resource://de.valvirio.allergohelp/" + R.raw.film1, shadowOf(video).getVideoURIString());
	}

	@Test
	public void playerResumesAtTheSavedPosition() {
		// The "video" extra carries the raw resource name that the player turns into a resource
		// URI.
		Intent play = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoPlayer.class).putExtra("video", "film2");
		ActivityController<ActivityVideoPlayer> controller = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup();
		VideoView video = (VideoView) controller.get().findViewById(R.id.videoPlayer);
		// onPrepared gets null here, so this passes only while the prepared handler never uses its
		// MediaPlayer argument.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.seekTo(1500);
		Bundle saved = new Bundle();
		// The bundle captures the player's state after the seek to 1500 ms.
		controller.saveInstanceState(saved);

		// setup(saved) hands the bundle to the new activity as a rebuild would. After prepared
		// fires, it must be at 1500 and playing.
		ActivityVideoPlayer again = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup(saved).get();
		VideoView resumed = (VideoView) again.findViewById(R.id.videoPlayer);
		shadowOf(resumed).getOnPreparedListener().onPrepared(null);

		assertEquals(1500, resumed.getCurrentPosition());
		assertTrue(resumed.isPlaying());
		assertEquals("android.resource://de.valvirio.allergohelp/" + R.raw.film2, shadowOf(resumed).getVideoURIString());
	}

	@Test
	public void onlyTheVideoBlocksOfTheItemAppear() {
		ActivityMain main = startApp();
		FragmentKnowledge knowledge = selectTab(main, "TAB_WISSEN");

		// item uid 11 (fourth row) has one video link, item uid 1 none
		knowledge.getListView().performItemClick(null, 4, 0);
		assertEquals(1, page(top(main)).split("intern:video/play/film1", -1).length - 1);
		// popBackStackImmediate returns to the list synchronously, so the next click acts on the
		// list again.
		main.getSupportFragmentManager().popBackStackImmediate();
		knowledge.getListView().performItemClick(null, 1, 0);
		assertFalse(page(top(main)).contains("intern:"));
	}

	@Test
	public void quizRowOpensTheQuiz() {
		ActivityMain main = startApp();
		FragmentKnowledge knowledge = selectTab(main, "TAB_WISSEN");

		// List position 6 is adapter index 5, the Quiz row.
		knowledge.getListView().performItemClick(null, 6, 0);

		assertTrue(top(main) instanceof FragmentQuiz);
	}
}
