// Stand-in for Android's org.webrtc.MediaConstraints: the agent passes it empty.
package org.webrtc;

public class MediaConstraints {}
