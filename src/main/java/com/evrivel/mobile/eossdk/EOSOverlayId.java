package com.evrivel.mobile.eossdk;

import java.util.Objects;

/** Identifies one overlay: the native instance that owns it and its browser. */
public final class EOSOverlayId {
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(final long InInstanceId, final long InBrowserId) {
		InstanceId = InInstanceId;
		BrowserId = InBrowserId;
	}

	/** The form of toString for a caller whose browser is unknown, with a trailing space for the message that follows. */
	public static String UnknownBrowserIdString(final long InstanceId) {
		return "[InstanceId: " + InstanceId + ", BrowserId: unknown] ";
	}

	@Override
	public boolean equals(final Object Other) {
		if (!(Other instanceof EOSOverlayId)) {
			return false;
		}
		EOSOverlayId otherId = (EOSOverlayId)Other;
		return InstanceId == otherId.InstanceId && BrowserId == otherId.BrowserId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(InstanceId, BrowserId);
	}

	@Override
	public String toString() {
		return "[InstanceId: " + InstanceId + ", BrowserId: " + BrowserId + "]";
	}
}
