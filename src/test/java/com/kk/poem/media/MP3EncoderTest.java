package com.kk.poem.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** The recorder's encoder, through the native bridge to LAME. */
public class MP3EncoderTest {

    @Test
    public void encodesAToneIntoMp3Frames() {
        int rate = MP3Encoder.RATE_44100;
        short[] pcm = new short[rate / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        MP3Encoder encoder = new MP3Encoder();
        encoder.configure(rate, MP3Encoder.CHANNELS_MONO, rate, 32, 6);
        byte[] buffer = new byte[(int) (1.25 * pcm.length) + 7200];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(buffer, 0, encoder.encodeBuffer(pcm, pcm, pcm.length, buffer));
        mp3.write(buffer, 0, encoder.flushBuffer(buffer));
        encoder.closeEncoder();

        // MPEG-1 Layer III at 32 kbit/s and 44.1 kHz: every frame is 104 bytes, 105 when padded,
        // and starts with the 11-bit sync word 0xFFE.
        byte[] data = mp3.toByteArray();
        int frames = 0;
        int offset = 0;
        while (offset < data.length) {
            assertEquals(0xFF, data[offset] & 0xFF);
            assertEquals(0xE0, data[offset + 1] & 0xE0);
            int padding = (data[offset + 2] >> 1) & 1;
            offset += 144 * 32000 / rate + padding;
            frames++;
        }
        assertEquals(data.length, offset);
        // half a second is about 19 frames of 1152 samples
        assertTrue("frames: " + frames, frames >= 19);
    }
}
