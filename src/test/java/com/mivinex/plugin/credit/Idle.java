package com.mivinex.plugin.credit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (at most 10 s). */
public final class Idle {

	public static boolean until(BooleanSupplier done) throws InterruptedException {
		return loop(done, 200);
	}

	/** Lets replies in flight arrive (0.5 s). */
	public static void settle() throws InterruptedException {
		loop(() -> false, 10);
	}

	private static boolean loop(BooleanSupplier done, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
