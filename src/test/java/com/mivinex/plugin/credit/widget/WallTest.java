/*
 * Drives the offers wall through OffersManager. After init, showOffersWall opens a CreditDialog.
 * Its TitleBar shows the currency name and score and follows later LocalConfig score changes. Its
 * web view loads the wall page, shows a progress dialog while a page loads, and keeps links inside
 * itself. Back steps through page history before the dialog closes. showOffersWallDialog opens a
 * WallDialog sized by screen fractions or by pixels, which its image button or onDestroy closes.
 * find reaches views inside each dialog's decor view.
 */
package com.mivinex.plugin.credit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.mivinex.plugin.credit.CreditsManager;
import com.mivinex.plugin.credit.Idle;
import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.plugin.credit.cache.LocalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WallTest {

	/**
	 * Depth-first, pre-order search: it returns v itself if it matches, otherwise the first match
	 * among the children in child order, or null when the tree has none.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		// The instanceof test sits in the loop condition, so for a plain View the loop ends before
		// the cast is reached.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void offersWallShowsTheScoreAndGoesBackOrCloses() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		OffersManager m = OffersManager.getInstance(a);
		m.init("key", "secret", "金币", false);
		// The score is read before the wall is shown, so the expected title text can be built from
		// it.
		int score = CreditsManager.getInstance(a).queryCredits();
		m.showOffersWall(a);
		CreditDialog d = (CreditDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		TitleBar bar = find(d.getWindow().getDecorView(), TitleBar.class);
		// The title text is the currency name passed to init, then \r\n, then the score.
		assertEquals("金币\r\n" + score, bar.creditView.getText().toString());
		try {
			// The title changes without any further call on the dialog. The finally block puts the
			// old score back so later tests see it unchanged.
			LocalConfig.getInstance(a).setScore(score + 1);
			assertEquals("金币\r\n" + (score + 1), bar.creditView.getText().toString());
		} finally {
			LocalConfig.getInstance(a).setScore(score);
		}
		ShadowWebView web = shadowOf(d.webView);
		assertTrue(web.getLastLoadedUrl().startsWith("http://cw.offerwall.example/doc/wap/index.html?m_type="));
		// the page client: progress while loading, links in the same view
		WebViewClient client = web.getWebViewClient();
		// The client's callbacks are called directly. The progress dialog it opens becomes the
		// latest dialog.
		client.onPageStarted(d.webView, "http://cw.offerwall.example/x", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client.onPageFinished(d.webView, "http://cw.offerwall.example/x");
		assertFalse(progress.isShowing());
		// True means the client loaded the link itself, into the same web view, as the next
		// assertion checks.
		assertTrue(client.shouldOverrideUrlLoading(d.webView, "http://cw.offerwall.example/y"));
		assertEquals("http://cw.offerwall.example/y", web.getLastLoadedUrl());
		// back: the page's history first, then the dialog closes
		web.setCanGoBack(true);
		bar.getChildAt(0).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(d.isShowing());
		web.setCanGoBack(false);
		// With no history left, the back key closes the dialog.
		d.onBackPressed();
		assertTrue(d.isClosed());
		assertFalse(d.isShowing());
		m.onDestroy();
	}

	@Test
	public void offersWallDialogSizesAndCloseButton() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		OffersManager m = OffersManager.getInstance(a);
		m.init("key", "secret", "金币", false);
		m.showOffersWallDialog(a);
		WallDialog d = (WallDialog) ShadowDialog.getLatestDialog();
		// The close button is added after the dialog shows, so the test waits for it before
		// clicking.
		Idle.until(() -> find(d.getWindow().getDecorView(), ImageButton.class) != null);
		find(d.getWindow().getDecorView(), ImageButton.class).performClick();
		assertTrue(d.isClosed());
		assertFalse(d.isShowing());

		// The float overload takes fractions of the display. For example, a display 470 pixels
		// high gives a height of (int)(470 * 0.25) = 117, truncated from 117.5.
		m.showOffersWallDialog(a, 0.5f, 0.25f);
		WindowManager.LayoutParams p = ShadowDialog.getLatestDialog().getWindow().getAttributes();
		assertEquals(a.getWindowManager().getDefaultDisplay().getWidth() / 2, p.width);
		assertEquals((int) (a.getWindowManager().getDefaultDisplay().getHeight() * 0.25f), p.height);

		// The int overload takes the width and height in pixels as they are.
		m.showOffersWallDialog(a, 200, 300);
		WallDialog last = (WallDialog) ShadowDialog.getLatestDialog();
		assertEquals(200, last.getWindow().getAttributes().width);
		assertEquals(300, last.getWindow().getAttributes().height);
		// onDestroy also closes the wall dialog that is still showing.
		m.onDestroy();
		assertTrue(last.isClosed());
		assertFalse(last.isShowing());
	}
}
