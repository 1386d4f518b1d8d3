/*
 * Package-private singleton that loads the key_generator native library when the class initializes
 * and forwards fetchKey to the native getKey method.
 */
package com.mivinex.plugin.credit.model.vo;

/**
 * 秘钥管理
 *
 */
final class SecretManager {
	
	static{
		// Runs once, at class initialization; if the library cannot be loaded,
		// UnsatisfiedLinkError is thrown here and the class fails to initialize.
		System.loadLibrary("key_generator");
	}
	private static SecretManager instance = null;
	
	private SecretManager() {}
	
	public static synchronized SecretManager getInstance(){
		
		if(instance == null){
			instance = new SecretManager();
		}
		
		return instance;
		
	}
	
	String fetchKey(String content) {
		return getKey(content);
	}
	
	native String getKey(String content);

}
