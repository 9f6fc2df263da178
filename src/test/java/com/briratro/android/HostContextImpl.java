package com.briratro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Host (Robolectric) side, not the app's: on a device a receiver registered by an activity is
 * handed that activity as the context of onReceive; Robolectric hands it the sender's context.
 * The app's receivers check that context ("context == AtvAlert.this"), so each receiver is
 * registered behind one that passes on the registering component, the context's outer context
 * (HostRunner gives each activity its own context, as a device does).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

	private static final Map<BroadcastReceiver, BroadcastReceiver> REGISTERED = new IdentityHashMap<>();

	@RealObject
	private Context context;

	@Implementation
	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(passOn(receiver), filter);
	}

	@Implementation
	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return super.registerReceiver(passOn(receiver), filter, flags);
	}

	private BroadcastReceiver passOn(BroadcastReceiver receiver) {
		Context registrant = ReflectionHelpers.callInstanceMethod(context, "getOuterContext");
		BroadcastReceiver passOn = new BroadcastReceiver() {
			@Override
			public void onReceive(Context sender, Intent intent) {
				receiver.setPendingResult(getPendingResult());
				receiver.onReceive(registrant, intent);
			}
		};
		synchronized (REGISTERED) {
			REGISTERED.put(receiver, passOn);
		}
		return passOn;
	}

	@Implementation
	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver passOn;
		synchronized (REGISTERED) {
			passOn = REGISTERED.remove(receiver);
		}
		super.unregisterReceiver(passOn == null ? receiver : passOn);
	}
}
