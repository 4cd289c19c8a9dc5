/*
 * Holds plain integer constants for engine event ids and media quality levels. Event ids fall into
 * numbered bands: 1xxx for engine load and quality, then one band per join stage (10xxx create
 * channel, 11xxx audio address, 12xxx media connect, 13xxx login and session). Within a join band,
 * the last three digits 001, 002 and 003 usually mean success, timeout and failure.
 * AgoraAudio.onEvent switches on these values, so changing a number changes which branch handles
 * that event.
 */
package io.galtalio.voiceengine;

public class AgoraEvent {
    public static class EvtType {
        public static final int EVT_NATIVE_LOG = 100;
        public static final int EVT_LOAD_AUDIO_ENGINE_ERROR = 1001;
        public static final int EVT_LOAD_AUDIO_ENGINE_SUCCESS = 1002;

        public static final int EVT_START_CALL_ERROR = 1003;

        public static final int EVT_QUALITY_SPEAKER_CALLBACK = 1101;
        public static final int EVT_QUALITY_LISTEN_CALLBACK = 1102;

        // create channel
        public static final int EVT_JOIN_CREATE_CHANNEL_SUCCESS = 10001;
        public static final int EVT_JOIN_CREATE_CHANNEL_TIMEOUT = 10002;
        public static final int EVT_JOIN_CREATE_CHANNEL_FAILED = 10003;

        // get audio address
        public static final int EVT_JOIN_GET_AUDIO_ADDR_SUCCESS = 11001;
        public static final int EVT_JOIN_GET_AUDIO_ADDR_TIMEOUT = 11002;
        public static final int EVT_JOIN_GET_AUDIO_ADDR_FAILED = 11003;
        public static final int EVT_JOIN_GET_AUDIO_ADDR_ZERO_ADDR = 11004;

        //audio connect error
        public static final int EVT_JOIN_CONNECT_MEDIA_SUCCESS = 12001;
        public static final int EVT_JOIN_CONNECT_MEDIA_TIMEOUT = 12002;
        public static final int EVT_JOIN_CONNECT_MEDIA_FAILED = 12003;

        // login audio error
        public static final int EVT_JOIN_LOGIN_MEDIA_SUCCESS = 13001;
        /**
         * Despite the numbering pattern, 13002 is the single-attempt timeout and 13003 is the
         * all-attempts timeout. Only the second one also sends a stats report.
         */
        public static final int EVT_JOIN_LOGIN_MEDIA_TIMEOUT_ONE = 13002;
        public static final int EVT_JOIN_LOGIN_MEDIA_TIMEOUT_ALL = 13003;
        public static final int EVT_JOIN_LOGIN_MEDIA_FAILED = 13004;

        //need reget audio addr
        public static final int EVT_JOIN_LOGIN_REGET_AUDIO_ADDR = 13005;

        // leave channel
        public static final int EVT_LEAVE_CHANNEL = 13006;

        // network down
        public static final int EVT_NETWORK_DOWN = 13007;

        // peer user offline
        public static final int EVT_USER_OFFLINE = 13008;

        // network good/bad error
        public static final int EVT_NETWORK_BAD = 13009;

        // session stats
        public static final int EVT_SESSION_STATS_CALLBACK = 13010;

        // upload client in-memory log file
        public static final int EVT_UPLOAD_LOG = 13011;

        // network test callback
        public static final int EVT_NETWORK_TEST_CALLBACK = 13012;

        /**
         * These ids carry binary payloads that are passed on as raw bytes (recap) or decoded into
         * speaker volumes.
         */
        public static final int EVT_RECAP_STAT = 14000;
        public static final int EVT_SPEAKERS_REPORT = 14001;
    }

    /**
     * Levels run from 1 for the best to 4 for the worst, and 0 means not known.
     */
    public static class MediaQuality {
        public static final int UNKNOWN = 0;
        public static final int EXCELLENT = 1;
        public static final int GOOD = 2;
        public static final int POOR = 3;
        public static final int BAD = 4;
    }
}
