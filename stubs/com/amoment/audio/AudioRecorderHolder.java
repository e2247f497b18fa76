/*
 * Stand-in for the third-party capture library, which can't be had here. It reads
 * android.media.AudioRecord (mono, 16-bit) and hands 10 ms chunks to the callback. Its
 * voice-effect engine (sound touch, tempo, pitch) is a plain stand-in: the settings are kept and
 * the samples are left as they are.
 */
package com.amoment.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class AudioRecorderHolder {
    private static final AudioRecorderHolder instance = new AudioRecorderHolder();

    private int sampleRate = 8000;
    private AudioDataCallback callback;
    private volatile boolean started;
    private Thread thread;
    private boolean soundTouch;
    private float tempoChange;
    private int pitchSemiTones;

    public static AudioRecorderHolder getInstance() {
        return instance;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setAudioDataCallback(AudioDataCallback callback) {
        this.callback = callback;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        final int chunk = sampleRate / 100;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunk * 8));
        record.startRecording();
        started = true;
        thread = new Thread("AudioRecorderHolder") {
            @Override
            public void run() {
                short[] buffer = new short[chunk];
                while (started) {
                    int read = record.read(buffer, 0, chunk);
                    AudioDataCallback target = callback;
                    if (read > 0 && target != null) {
                        target.onAudioData(read == chunk ? buffer : Arrays.copyOf(buffer, read), read);
                    }
                }
                record.stop();
                record.release();
            }
        };
        thread.start();
    }

    public synchronized void stop() {
        started = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    public boolean isStarted() {
        return started;
    }

    public void setSoundTouch(boolean onOff) {
        soundTouch = onOff;
    }

    public void setTempoChange(float change) {
        tempoChange = change;
    }

    public void setPitchSemiTones(int change) {
        pitchSemiTones = change;
    }
}
