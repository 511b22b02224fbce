// Stand-in for the AIR runtime's Java API (com.adobe.fre): not AIR itself. The host hands the
// context its Activity and reads the status events that the context dispatches.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
	/** A status event as the host receives it: its code and its level (the event's text). */
	public static final class StatusEvent {
		public final String code;
		public final String level;

		StatusEvent(String code, String level) {
			this.code = code;
			this.level = level;
		}

		@Override
		public String toString() {
			return code + " " + level;
		}
	}

	private Activity activity;
	private final List<StatusEvent> statusEvents = Collections.synchronizedList(new ArrayList<StatusEvent>());

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Called by the host when it creates the context. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(new StatusEvent(code, level));
	}

	/** The status events dispatched so far, oldest first. */
	public List<StatusEvent> getStatusEvents() {
		synchronized (statusEvents) {
			return new ArrayList<StatusEvent>(statusEvents);
		}
	}
}
