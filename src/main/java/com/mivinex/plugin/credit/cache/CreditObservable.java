/*
 * Process-wide credit-score observable, created lazily under a class lock. notifyObservers marks
 * the state as changed before each call, because Observable otherwise ignores the call.
 */
package com.mivinex.plugin.credit.cache;

import java.util.Observable;

/**
 * 积分的被观察者
 */
public class CreditObservable extends Observable {

	private static CreditObservable instance = null;

	public static synchronized CreditObservable getInstance() {
		if (instance == null) {
			instance = new CreditObservable();
		}
		return instance;
	}

	@Override
	public void notifyObservers(Object score) {
		setChanged();
		super.notifyObservers(score);
	}
}
