package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a RIFF/WAVE file with linear PCM data: create() writes the 44-byte header for the
 * announced number of frames, the caller writes the sample bytes to out, and close() pads the
 * data chunk to an even length and corrects the sizes in the header when a different number of
 * bytes was written.
 */
public final class WavWriter {

    public OutputStream out = null;

    File file = null;
    long declaredBytes = 0;
    long written = 0;

    private WavWriter() {
    }

    /**
     * frames is the number of sample frames (one sample per channel); 8-bit data is unsigned,
     * wider data little-endian signed, as WAVE defines.
     */
    public static WavWriter create(File file, int channels, int frames, int bitsPerSample, long sampleRate) throws IOException {
        final WavWriter wav = new WavWriter();
        wav.file = file;
        int blockAlign = channels * ((bitsPerSample + 7) / 8);
        wav.declaredBytes = (long) frames * blockAlign;
        OutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
        byte[] h = new byte[44];
        putTag(h, 0, "RIFF");
        putInt(h, 4, 36 + wav.declaredBytes + (wav.declaredBytes & 1));
        putTag(h, 8, "WAVE");
        putTag(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1); // PCM
        putShort(h, 22, channels);
        putInt(h, 24, sampleRate);
        putInt(h, 28, sampleRate * blockAlign);
        putShort(h, 32, blockAlign);
        putShort(h, 34, bitsPerSample);
        putTag(h, 36, "data");
        putInt(h, 40, wav.declaredBytes);
        fout.write(h);
        // counts the data bytes, so close() knows the real size
        wav.out = new FilterOutputStream(fout) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                wav.written++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                wav.written += len;
            }
        };
        return wav;
    }

    public final void close() throws IOException {
        if (out == null) return;
        // RIFF chunks are word aligned: an odd data size gets one pad byte
        long data = written;
        if ((data & 1) != 0) out.write(0);
        out.close();
        out = null;
        if (data != declaredBytes) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                byte[] b = new byte[4];
                putInt(b, 0, 36 + data + (data & 1));
                raf.seek(4);
                raf.write(b);
                putInt(b, 0, data);
                raf.seek(40);
                raf.write(b);
            } finally {
                raf.close();
            }
        }
    }

    private static void putTag(byte[] h, int pos, String tag) {
        for (int i = 0; i < 4; i++) h[pos + i] = (byte) tag.charAt(i);
    }

    private static void putInt(byte[] h, int pos, long v) {
        h[pos] = (byte) v;
        h[pos + 1] = (byte) (v >> 8);
        h[pos + 2] = (byte) (v >> 16);
        h[pos + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] h, int pos, int v) {
        h[pos] = (byte) v;
        h[pos + 1] = (byte) (v >> 8);
    }
}
