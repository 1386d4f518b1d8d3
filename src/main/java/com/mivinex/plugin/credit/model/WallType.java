package com.mivinex.plugin.credit.model;

/**
 * Display styles for the credit wall, as the comment beside each constant says.
 */
public enum WallType {
	FULL_SCREEN_WALL,		//全屏积分墙
	DIALOG_WALL,			//弹框积分墙
	BANNER_WALL,			//广告积分墙
	MINI_BANNER_WALL		//移动小报积分墙
}
