/*
 * Decodes ADTS-framed mono AAC-LC through an Android MediaCodec and hands each decoded PCM block
 * to the AudioSink callback. One shared instance comes from getInstance, and start must run first:
 * until a codec exists, decode returns without doing anything. start and any decode failure build
 * a fresh codec, releasing the old one, and stop tears the codec down. decode, stop and
 * configureDecoder are synchronized on the instance, so a rebuild never overlaps a decode.
 */
package com.jalvivia.sdk.utlis;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalvivia.sdk.log.LogCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AacDecoder {

    /**
     * Static, so the rate from the latest start is shared; decode's error path reuses it to
     * rebuild the codec.
     */
    private static int sampleRate = 8000;

    private MediaCodec decoder;

    private BufferInfo bufferInfo;

    private AudioSink callback;

    public static AacDecoder getInstance() {
        return DecoderHolder.instance;
    }

    AacDecoder() {
    }

    public final void start(int sampleRate) {
        configureDecoder(sampleRate);
    }

    private synchronized boolean configureDecoder(int sampleRate) {
        try {
            LogCodec.log("AacDecode  ----> start ");
            if (decoder != null) {
                LogCodec.log("AacDecode  ----> mDecoder!=null ");
                decoder.release();
                decoder = null;
            }
            this.sampleRate = sampleRate;
            LogCodec.log("sampleRate--->"+sampleRate);
            String mime = "audio/mp4a-latm";
            decoder = MediaCodec.createDecoderByType(mime);
            final MediaFormat format = MediaFormat
                    .createAudioFormat(mime, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.sampleRate);

            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            byte[] data = new byte[]{0x14, (byte)0x08};//16000
            int audioProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
               //11025->10    12000->9   8000->11 16000->8
            int sampleRateID = 11;//8000
            // Only 16000 switches the frequency index; every other rate keeps 11.
            if(this.sampleRate == 16000){
                sampleRateID = 8;
            }

            int chanConfig = 0x01;
            // （Audio Object Type）5bit:audioProfile
            // （Sampling Frequency Index）4bit:sampleRateID
            // （Channel Configuration）4bit:chanConfig
            // （GASpecificConfig）1bit:0
            // （GASpecificConfig）1bit:0
             data[0] = (byte)(audioProfile << 3 | sampleRateID >> 1);
            // Worked values with profile 2: for index 11, data[0] = 2<<3 | 11>>1 = 0x15 and
            // data[1] = (11&1)<<7 | 1<<3 = 0x88; for index 8 they come to 0x14 and 0x08.
            data[1] = (byte)((sampleRateID & 0x01) << 7| (chanConfig<<3));

            ByteBuffer csd0 = ByteBuffer.allocate(2);
            csd0.put(0,data[0]);
            csd0.put(1,data[1]);
            format.setByteBuffer("csd-0", csd0);


            decoder.configure(format, null, null, 0);
            bufferInfo = new BufferInfo();
        } catch (IOException e) {
            return false;
        }
        if (decoder == null) {
            return false;
        }
        decoder.start();
        return true;
    }

    public synchronized final void decode(final byte[] buffer, final int offset,
                                          final int length) {
        if (decoder == null) {
            LogCodec.log("aac codec ------>");
            return;
        }

        try {

            ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

            ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();

            // Waits without limit for a free input buffer, so a stalled codec blocks the caller
            // while it holds the instance lock.
            int inputBufIndex = decoder.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
                inputBuf.clear();
                inputBuf.put(buffer, offset, length);
                // The given slice is queued as one input with timestamp 0 and no flags.
                decoder.queueInputBuffer(inputBufIndex, 0, length, 0, 0);
            }

            // A zero timeout drains only the output that is already ready, so decoded audio for
            // this input may come out on a later call. Negative status codes, including buffer or
            // format changes, end the loop.
            int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufIndex >= 0) {

                ByteBuffer outputBuffer = codecOutputBuffers[outputBufIndex];
                // Copies bufferInfo.size bytes into a fresh array, so the sink keeps its data
                // after the codec buffer is released.
                final byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                outputBuffer.clear();
                if (callback != null) {
                    callback.deliverAudio(outData);
                }

                decoder.releaseOutputBuffer(outputBufIndex, false);
                outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            LogCodec.log(e);
            // Any failure is logged and the codec is rebuilt at the last rate; frames still inside
            // the old codec are lost.
            configureDecoder(sampleRate);
        }
    }

    public final void setCallback(AudioSink callback) {
        this.callback = callback;
    }

    /**
     * Leaves decoder null, so later decode calls return at once until start runs again.
     */
    public synchronized final void stop() {
        try {
            LogCodec.log("AacDecode  ----> stop ");
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
