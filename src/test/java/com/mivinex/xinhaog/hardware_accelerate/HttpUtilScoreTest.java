package com.mivinex.xinhaog.hardware_accelerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.SConfig;

/** HttpUtilScore's score add and reduce, answered by the stand-in of statistics.example. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilScoreTest {

	@BeforeClass
	public static void server() throws Exception {
		Fixture.server();
	}

	@Before
	public void subscriber() {
		SConfig.getInfo(RuntimeEnvironment.getApplication());
		// A subscriber of this test alone, so that the server's balance starts at 0.
		SConfig.IMSI = "4600" + System.nanoTime();
	}

	/** The balance that the server keeps for this test's subscriber: what a reduce of nothing answers. */
	private static int balance() {
		try {
			String result = HttpUtilScore.requestReduce(0);
			return new JSONObject(result).getInt("SCORE");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void addThenReduceWhileTheScoreHolds() {
		String added = HttpUtilScore.requestAdd(150);
		assertTrue(added, HttpUtilScore.checkResult(added));
		assertEquals(1, HttpUtilScore.checkResultUpdate(added));
		assertEquals(150, balance());

		String reduced = HttpUtilScore.requestReduce(100);
		assertTrue(reduced, HttpUtilScore.checkResult(reduced));
		assertEquals(50, balance());

		// 50 left: a second 100 is refused and the balance stays.
		String refused = HttpUtilScore.requestReduce(100);
		assertFalse(refused, HttpUtilScore.checkResult(refused));
		assertEquals(0, HttpUtilScore.checkResultUpdate(refused));
		assertEquals(50, balance());
	}

	@Test
	public void aNewSubscriberHasNothingToReduce() {
		assertFalse(HttpUtilScore.checkResult(HttpUtilScore.requestReduce(1)));
		assertEquals(0, balance());
	}

	@Test
	public void withoutASubscriberNothingIsKept() {
		SConfig.IMSI = "";
		String result = HttpUtilScore.requestAdd(10);
		assertFalse(result, HttpUtilScore.checkResult(result));
	}

	@Test
	public void scoreIsKeptOnTheDevice() {
		HttpUtilScore.saveScore(RuntimeEnvironment.getApplication(), 70);
		assertEquals(70, HttpUtilScore.getScore(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void unreadableAnswers() {
		assertFalse(HttpUtilScore.checkResult(""));
		assertFalse(HttpUtilScore.checkResult("not json"));
		assertFalse(HttpUtilScore.checkResult("{}"));
		assertEquals(-1, HttpUtilScore.checkResultUpdate(""));
		assertEquals(-1, HttpUtilScore.checkResultUpdate("{}"));
	}
}
