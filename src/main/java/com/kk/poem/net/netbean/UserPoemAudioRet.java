/*
 * Reply bean for user recitations. Its data object wraps a map from poem id to an Audio, which
 * holds the audio location and the nickname of its creator.
 */
package com.kk.poem.net.netbean;

import java.util.Map;

/**
 * Users' recitations of poems (api/poem/audioList): data.audios maps a poem id to its audio.
 */
public class UserPoemAudioRet extends BasicResp<UserPoemAudioRet.AudioList> {

    public static class AudioList {
        /**
         * Keys are strings, so an int poem id needs String.valueOf before lookup, and a missing
         * poem gives null.
         */
        private Map<String, Audio> audios;

        public Map<String, Audio> getAudios() {
            return audios;
        }
    }

    public static class Audio {
        private String audio;// 音频地址
        private String createdNickname;

        public String getAudio() {
            return audio;
        }

        public String getCreatedNickname() {
            return createdNickname;
        }
    }
}
