/*
 * Encodes PCM to ADTS-framed AAC-LC, mono, at the sample rate 8000 and 48000 bit/s, using
 * MediaCodec. It asks the codec for its buffer arrays on every use rather than caching them. stop
 * rebuilds and restarts a codec, so the instance stays usable after stop. encode feeds in one
 * block and returns every ready packet joined together, each with its own 7-byte header.
 */
package com.jalvivia.sdk.utlis;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AdtsEncoder {



	private int sampleRate = 8000;

	private String mimeType = "audio/mp4a-latm";

	private MediaCodec codec;

	private BufferInfo bufferInfo;


	public AdtsEncoder() {
		configure();
	}

	/**
	 * Ends and releases the codec, then builds a new one. An exception during stop or release is
	 * ignored and skips the rebuild.
	 */
	public final void stop() {
		try {
			codec.stop();
			codec.release();
			configure();
		}catch (IllegalStateException e) {

		}catch (IllegalArgumentException e){

		}
	}

	private void configure() {

		try {
			MediaFormat format = MediaFormat.createAudioFormat(mimeType,
					sampleRate, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// Asks the codec for input buffers of at most 8000 bytes; encode's put throws for a
			// block larger than the buffer it gets.
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8000);
			codec = MediaCodec.createEncoderByType(mimeType);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			bufferInfo = new BufferInfo();



		} catch (IOException e) {
			e.printStackTrace();
		}
		if(codec==null){
			Log.e("AudioRecorder", "create mediaEncode failed");
			return;
		}

		codec.start();
		bufferInfo = new BufferInfo();

	}

   public final byte[] encode(byte[] data){

       byte[] encodeData = null;
       ByteArrayOutputStream packets = new ByteArrayOutputStream();
	   int inputIndex  = codec.dequeueInputBuffer(-1);
	   if(inputIndex >= 0){
		   // The array is fetched on each call, so it matches the codec that stop may have
		   // rebuilt.
		   ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
		   inputBuffer.clear();
		   inputBuffer.put(data);
		   codec.queueInputBuffer(inputIndex, 0, data.length, 0l, 0);

	   }

	   // Returns null when no encoded packet is ready yet; packets ready together are returned one
	   // after another.
	   int index = codec.dequeueOutputBuffer(bufferInfo, 0);
	   while (index >= 0) {

		   int outPacketSize = bufferInfo.size + 7; // 7 is ADTS size
		   ByteBuffer outPutBuffer = codec.getOutputBuffers()[index];
		   outPutBuffer.position(bufferInfo.offset);
		   outPutBuffer.limit(bufferInfo.offset + bufferInfo.size);
		   encodeData = new byte[outPacketSize];
		   addADTStoPacket(encodeData, outPacketSize);
		   outPutBuffer.get(encodeData, 7, bufferInfo.size);
		   packets.write(encodeData, 0, outPacketSize);
		   outPutBuffer.position(bufferInfo.offset);
		   codec.releaseOutputBuffer(index, false);
		   index = codec.dequeueOutputBuffer(bufferInfo, 0);

	   }
	   return packets.size() == 0 ? null : packets.toByteArray();
   }
	
	private void addADTStoPacket(byte[] packet, int packetLen) {
		int profile = 2; // AAC LC
		// freqIdx stays 0 for rates other than 8000 and 16000; with 8000 it is 11, making byte 2 =
		// 0x40 + (11<<2) = 0x6C.
		int freqIdx = 0;
		if(sampleRate == 16000){
			freqIdx =  8;//16000
		}else if(sampleRate == 8000){
			freqIdx =  11;//8000
		}
		int chanCfg = 1; // mono
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) 0xF1;
		packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
		packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
		packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
}
