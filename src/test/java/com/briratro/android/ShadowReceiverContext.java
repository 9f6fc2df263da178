package com.briratro.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host fix (registered in robolectric.properties; HostRunner gives each activity its own base
 * context, as a device does): on a device, onReceive of a receiver that an activity registered
 * gets that activity as its context, and the app's receivers check this. Robolectric hands them
 * the sender's context instead; this hands them the outer context of the one that registered
 * them.
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverContext extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver _real;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.broadcastReceiver == _real) {
				context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
			}
		}
		super.onReceive(context, intent, abort);
	}
}
