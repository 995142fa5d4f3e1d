/*
 * Holds a Unity object name so Java code can call a named method on it with one string, via
 * UnitySendMessage.
 */
package com.zaltaza.pk;

import com.unity3d.player.UnityPlayer;

/**
 * Java unity消息反馈回调辅助类
 */
public class UnityPlayerCallBack {
	public final String objectName;

	public UnityPlayerCallBack(String objectName) {
		this.objectName = objectName;
	}

	public void invoke(String methodName, String message) {
		UnityPlayer.UnitySendMessage(objectName, methodName, message);
	}
}
