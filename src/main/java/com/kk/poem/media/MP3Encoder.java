package com.kk.poem.media;

/**
 * Bridge to the native mp3lame code.
 */
public class MP3Encoder {

    /**
     * These are the sample rates MP3 allows across MPEG-1, MPEG-2 and MPEG-2.5.
     */
    public static final int RATE_8000 = 8000;
    public static final int RATE_11025 = 11025;
    public static final int RATE_12000 = 12000;
    public static final int RATE_16000 = 16000;
    public static final int RATE_22050 = 22050;
    public static final int RATE_24000 = 24000;
    public static final int RATE_32000 = 32000;
    public static final int RATE_44100 = 44100;
    public static final int RATE_48000 = 48000;

    static final int CHANNELS_MONO = 1;
    static final int CHANNELS_STEREO = 2;

    // mp3lame native code is in libmp3lame.so
    static {
        // This runs at class load. If the library is missing, loading the class throws
        // UnsatisfiedLinkError.
        System.loadLibrary("mp3lame");
    }

    /**
     * Every native method is static, so there is no per-instance encoder. All MP3Encoder objects
     * drive the same native state.
     */
    MP3Encoder() {}


    /**
     * Initialize encoder with default settings.
     */
    void initDefault() {
        // Input is 44100 Hz stereo, output is 44100 Hz, the bitrate is 32 (LAME counts in kbps),
        // and quality is 6.
        init(RATE_44100, CHANNELS_STEREO, RATE_44100, 32, 6);
    }


    /**
     * Initialize encoder.
     *
     * @param inSampleRate  Sample rate of input PCM.
     * @param inChannels    Number of channels in PCM data.
     * @param outSampleRate Sample rate of output mp3 data.
     * @param bitrate       Bitrate of output mp3.
     * @param quality       0 = best, but slower; 9 = fastest, but lower quality.
     */
    void configure(int inSampleRate, int inChannels, int outSampleRate,
                          int bitrate, int quality) {
        init(inSampleRate, inChannels, outSampleRate, bitrate, quality);
    }

    /**
     * Encode a PCM buffer.  Provide buffers for both channels, of equal size.
     *
     * @param input_l     Array of left channel (or mono) data.
     * @param input_r     Array of right channel data.
     * @param num_samples Number of samples in each array.
     * @param mp3buf      Output array for encoded mp3 data.
     * @return Number of bytes written to mp3buf.
     */
    int encodeBuffer(short[] input_l, short[] input_r, int num_samples,
                            byte[] mp3buf) {
        // Call only after initDefault or configure. The return value is how many bytes at the
        // start of mp3buf are valid.
        return encode(input_l, input_r, num_samples, mp3buf);
    }


    /**
     * Ask the encoder for any buffered mp3 data.
     *
     * @param mp3buf Output buffer for mp3 data.
     * @return Number of bytes written to mp3buf.
     */
    int flushBuffer(byte[] mp3buf) {
        // Call once after the last encodeBuffer and before closeEncoder, so the tail of the stream
        // is not lost.
        return flush(mp3buf);
    }


    /**
     * De-allocates memory for the encoder.  Call this after you are done
     * encoding your music.
     */
    void closeEncoder() {
        close();
    }


    /**
     * Call the native init code with a set of PCM and mp3 encoding
     * characteristics.
     *
     * @param inSampleRate  Sample rate of input PCM.
     * @param inChannels    1 for mono, 2 for stereo.
     * @param outSampleRate Sample rate of output mp3.
     * @param bitrate       Bitrate of output mp3.
     * @param quality       0 = best, but slower; 9 = fastest, but lower quality.
     */
    private static native void init(int inSampleRate, int inChannels,
                                    int outSampleRate, int bitrate, int quality);


    /**
     * Given input data, encode it to mp3.
     *
     * @param input_l     Array of left channel (or mono) data.
     * @param input_r     Array of right channel data.
     * @param num_samples Number of samples in each array.
     * @param mp3buf      Output array for encoded mp3 data.
     * @return Number of bytes written to mp3buf.
     */
    private static native int encode(short[] input_l, short[] input_r,
                                     int num_samples, byte[] mp3buf);

    /**
     * Flush mp3 internal buffers into mp3buf.
     *
     * @param mp3buf Array to store flushed bytes.
     * @return Number of bytes written to mp3buf.
     */
    private static native int flush(byte[] mp3buf);


    /**
     * Clean up LAME memory allocations.
     */
    private static native void close();


}
