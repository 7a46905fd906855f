// Stand-in for the audio/video SDK's statistics type; the project only receives it.
package com.tencent.trtc;

public class TRTCStatistics {
}
