/*
 * Stand-in for the unserved opuslib's OpusService (a device's microphone can't be had here): record
 * starts a recording to the file, stopRecording ends it, writes the file (silence as long as the
 * recording, as 8 kHz 8-bit mono WAV, at most a minute) and sends the completion event
 * (EVENT_TYPE 2001) to the app's "top.oply.oplayer.action.ui_receiver" receivers.
 */
package top.oply.opuslib;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class OpusService {
    private static String recording;
    private static long startedAt;

    public static synchronized void record(Context context, String path) {
        recording = path;
        startedAt = SystemClock.uptimeMillis();
    }

    public static synchronized void stopRecording(Context context) {
        if (recording == null) {
            return;
        }
        int samples = (int) Math.min(60000, SystemClock.uptimeMillis() - startedAt) * 8;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        byte[] silence = new byte[samples];
        Arrays.fill(silence, (byte) 128);
        wav.put(silence);
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(wav.array());
        } catch (IOException e) {
            return;
        } finally {
            recording = null;
        }
        context.sendBroadcast(new Intent("top.oply.oplayer.action.ui_receiver").setPackage(context.getPackageName())
                .putExtra("EVENT_TYPE", 2001));
    }
}
