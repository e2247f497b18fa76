/*
 * Encodes raw 16-bit mono PCM to AAC-LC with MediaCodec and returns the packets, each prefixed
 * with a 7-byte ADTS header. The constructor builds and starts the codec and caches its buffer
 * arrays. encode then feeds in one block and drains every packet that is ready. stop ends and
 * releases the codec, after which this instance cannot encode again. The sample rate, 16000 by
 * default, sets both the codec format and the header's frequency index.
 */
package com.jalvivia.sdk.utlis;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AacEncoder {



	//对应的是adts_fixed_header 的sampling_frequency_index
	//8000->11  16000->8
	private  int sampleRate = 16000;
	private String mimeType = "audio/mp4a-latm";

	/**
	 * Static: the rate-taking constructor overwrites it, so its value applies to every encoder
	 * configured afterwards, including no-argument ones.
	 */
	private static int maxInputSize = 1024*1024;

	private MediaCodec codec;

	private BufferInfo bufferInfo;

	private ByteBuffer[] inputBuffers;

	private ByteBuffer[] outputBuffers;

	public AacEncoder() {
		configure();
		// The minimum record buffer size is only logged; it is neither stored nor used.
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
		Log.e("bufferSizeInBytes*****", ""+bufferSizeInBytes );
	}

	public AacEncoder(int sampleRate) {
		this.sampleRate = sampleRate;
		this.maxInputSize = sampleRate;
		configure();
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
		Log.e("bufferSizeInBytes*****", ""+bufferSizeInBytes );
	}

	public final void stop() {
		try {
			codec.stop();
			codec.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		}


	}

	private void configure() {

		try {
			MediaFormat format = MediaFormat.createAudioFormat(mimeType,
					sampleRate, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 44100);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
			codec = MediaCodec.createEncoderByType(mimeType);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);



		} catch (IOException e) {
		}
		// An IOException from codec creation is swallowed and leaves codec null, so the method
		// returns without starting anything or fetching buffers.
		if(codec==null){
			Log.e("AudioRecorder", "create mediaEncode failed");
			return;
		}

		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		bufferInfo = new BufferInfo();

	}

   public final byte[] encode(byte[] data){
       byte[] encodeData = null;
       ByteArrayOutputStream packets = new ByteArrayOutputStream();
	   int inputIndex  = codec.dequeueInputBuffer(-1);
	   if(inputIndex >= 0){
		   ByteBuffer inputBuffer = inputBuffers[inputIndex];
		   inputBuffer.clear();
		   // The limit is set to data.length before put, so data must fit in the codec's input
		   // buffer or put throws.
		   inputBuffer.limit(data.length);
		   inputBuffer.put(data);
		   codec.queueInputBuffer(inputIndex, 0, data.length, 0, 0);

	   }

	   // Returns null when the codec has no encoded packet ready yet; packets ready together are
	   // returned one after another.
	   int index = codec.dequeueOutputBuffer(bufferInfo, 0);
	   while (index >= 0) {
		   // Example: a 100-byte AAC frame becomes a 107-byte packet, with the header in bytes 0
		   // to 6 and the payload copied from offset 7.
		   int outPacketSize = bufferInfo.size + 7; // 7 is ADTS size
		   ByteBuffer outPutBuffer = outputBuffers[index];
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
		int freqIdx = 8; // 16KHz
		if(this.sampleRate == 8000){
			freqIdx =  11;//8000
		}
		int chanCfg = 1; // mono
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) 0xF1;
		// Bytes 0 and 1 hold the ADTS sync word, with the no-CRC bit set, which is why the header
		// is 7 bytes. At 16000 Hz, byte 2 = (1<<6) + (8<<2) = 0x60. The 13-bit length counts the
		// header and is split across bytes 3 to 5: for 107, byte 3 = 0x40, byte 4 = 107>>3 = 13
		// and byte 5 = (3<<5) + 0x1F = 0x7F.
		packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
		packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
		packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
}
