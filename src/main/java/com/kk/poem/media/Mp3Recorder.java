/*
 * Records the microphone into an MP3 file. start opens AudioRecord and launches a worker that
 * reads chunks of PCM, encodes them and writes them to path until the recording flag drops. stop
 * clears the flag and joins the worker, so the encoder has been flushed and the file closed by the
 * time it returns. An IOException on the worker is kept in error and turns stop's result false.
 */
package com.kk.poem.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into an MP3 file: a worker thread reads 16-bit mono PCM from AudioRecord
 * and hands it to MP3Encoder as it comes, until stop.
 */
public class Mp3Recorder {

    private static final int SAMPLE_RATE = MP3Encoder.RATE_44100;

    private final String path;

    /**
     * Volatile because it is written by the caller and read by the worker's loop.
     */
    private volatile boolean recording;

    private Thread worker;

    /**
     * Written by the worker and read in stop after join.
     */
    private volatile IOException error;

    public Mp3Recorder(String path) {
        this.path = path;
    }

    /**
     * Starts recording; false when the microphone can't be opened.
     */
    public boolean start() {
        // The size is in bytes, so it is at least SAMPLE_RATE bytes, which is half a second of
        // 16-bit mono samples.
        int bufferSize = Math.max(SAMPLE_RATE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The recorder is released before returning false, so a failed start leaves nothing open.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return false;
        }
        audioRecord.startRecording();
        // Set before the worker starts, so its loop is entered.
        recording = true;
        worker = new Thread() {
            @Override
            public void run() {
                encode(audioRecord);
            }
        };
        worker.start();
        return true;
    }

    /**
     * Stops recording and returns once the file is complete; false when the file could not be written.
     */
    public boolean stop() {
        recording = false;
        try {
            // Call only after start returned true, because worker is set there. The join waits
            // until the flush, the release of the recorder and the close of the file have
            // finished.
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return error == null;
    }

    private void encode(AudioRecord audioRecord) {
        MP3Encoder encoder = new MP3Encoder();
        encoder.configure(SAMPLE_RATE, MP3Encoder.CHANNELS_MONO, SAMPLE_RATE, 32, 6);
        // Each read takes a tenth of a second of samples.
        short[] pcm = new short[SAMPLE_RATE / 10];
        // LAME's bound for the MP3 bytes of n samples is 1.25 n + 7200.
        byte[] mp3 = new byte[(int) (1.25 * pcm.length) + 7200];
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            while (recording) {
                int count = audioRecord.read(pcm, 0, pcm.length);
                // A zero or negative count writes nothing, and the loop keeps reading until stop.
                if (count > 0) {
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, pcm, count, mp3));
                }
            }
            // After the loop, the flush writes the frames still held by the encoder.
            out.write(mp3, 0, encoder.flushBuffer(mp3));
        } catch (IOException e) {
            error = e;
            recording = false;
        } finally {
            // The finally block closes the encoder and frees the microphone even when writing
            // failed.
            encoder.closeEncoder();
            audioRecord.stop();
            audioRecord.release();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the file is left as far as it was written
                }
            }
        }
    }
}
