// Stand-in for Android's org.webrtc.MediaStream: the agent carries no media, so it is never made.
package org.webrtc;

public class MediaStream {}
