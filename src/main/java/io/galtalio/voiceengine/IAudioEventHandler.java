/*
 * Declares the callbacks an audio engine implementation receives for loading, joining, leaving,
 * stats, speakers, quality, logging and errors, with two field holders passed to some of them.
 */
package io.galtalio.voiceengine;

public interface IAudioEventHandler {
    /**
     * Classes nested in an interface are implicitly public and static, so no outer instance is
     * needed; every field is public and mutable.
     */
    static class SessionStats {
        public int totalBytes;
        public int totalDuration;
        public int rtDelay;
        public int rtLost;
        public int avgLost;
        public int avgDelay;
    }

    static class SpeakerInfo {
        public int uid;
        public int volume;
    }

    public void onLoadAudioEngineSuccess();
    public void onJoinSuccess(int uid, int elapsed);
    public void onLeaveChannel(SessionStats stats);
    public void onUpdateSessionStats(SessionStats stats);
    public void onSpeakersReport(SpeakerInfo[] speakers, int totalVolume);
    public void onUserOffline(int uid);
    public void onQuality(int uid, short txQuality, short rxQuality, short delay, short lost);
    public void onLogEvent(int level, String message);
    public void onError(int err);
    public void onNetworkTestResult(int quality);
    public void onRecapStat(byte[] data);
}
