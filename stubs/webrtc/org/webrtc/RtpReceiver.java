// Stand-in for Android's org.webrtc.RtpReceiver: the agent carries no media, so it is never made.
package org.webrtc;

/**
 * The body is empty, unlike Android's class, which exposes id() and track().
 */
public class RtpReceiver {}
