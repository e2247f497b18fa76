/*
 * Acts as the media hub between a device stream, the screen, the speaker, the microphone and an
 * MP4 recorder. Incoming H264 frames go to the static frameQueue for the video thread and, once a
 * frameModel 1 frame has started a recording, to Mp4Recorder. Incoming audio goes either to
 * audioInputBuffer for AudioPlaybackThread (G711) or to aacDecoder (AAC). Microphone audio comes
 * back through AudioCaptureCallback into onAudioRecordData and out to the AVFilterListener. The
 * helper threads and callbacks share state through package-private fields such as audioRunning,
 * videoRunning, recordEnabled and apmEnabled. Start methods set these flags before starting
 * threads, and stop methods only clear them. Several queues are static and therefore shared by all
 * instances, and resetStatic empties them.
 */
package com.jalvivia.sdk.utlis;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.amoment.audio.AudioDataCallback;
import com.amoment.audio.AudioRecorderHolder;
import com.jalvivia.media.sdk.AecmRoutingMode;
import com.jalvivia.media.sdk.AgcMode;
import com.jalvivia.media.sdk.Apm;
import com.jalvivia.media.sdk.NsLevel;
import com.jalvivia.media.sdk.NativeMediaCodec;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.CacheFiles;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.cache.FrameCache;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;
import com.jalvivia.sdk.mp4.Mp4Recorder;
import com.yuv.display.MyBitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MediaStreamManager {
    /**
     * Shared with the capture callback and the playback thread, both of which check getInit before
     * use.
     */
    Apm apm;
    NativeMediaCodec codec;
    private AudioRecord audioRecord;
    AudioTrack audioTrack;
    /**
     * Cleared by initApm when APM setup throws, and nothing shown sets it back to true. Capture,
     * playback and releaseApm all branch on it.
     */
    boolean apmEnabled = true;//是否采用APM

    /*视频相关*/
    boolean videoEnabled = false;
    private TextureView textureView;
    VideoThread videoThread;                             //视频播放线程
    private SurfaceHolder.Callback surfaceHolderCallback;
    SurfaceHolder surfaceHolder;                    //界面
    Surface surface;
    int surfaceWidth, surfaceHeight;                            //Surface 高宽

    /**
     * Set by setLastFrameRequested and consumed once by deliverLastFrame. The stop methods also
     * clear it.
     */
    boolean lastFrameRequested;
    boolean videoRunning;

    /*语音相关*/
    boolean audioPlayEnabled;                       //是否播放语音
    AudioPlaybackThread audioPlaybackThread;     //音频播放线程
    /**
     * Static, so every manager instance shares it.
     */
    static SyncQueue audioPlayQueue = new SyncQueue(); //播放队列
    static SyncQueue pcmQueue = new SyncQueue();

    /**
     * Built at field initialisation with this manager. It is only registered with the recorder in
     * setAudioRecording(true).
     */
    private AudioDataCallback audioCaptureCallback = new AudioCaptureCallback(this);     //音频采集回调

    AudioWriteThread audioWriteThread;
    boolean audioRunning;

     /* 视频录制 */
    boolean recordEnabled;

    /**
     * Default rate. onAudioFrameParams and initAudioRecordAndTrack replace it.
     */
    int sampleRate = 8000;
    private int channels = 1;
    private int frameMs = 10;
    /**
     * 1000 / 10 gives 100 frames per second.
     */
    private int framesPerSecond = 1000 / frameMs;

    /**
     * 每次音频一次处理时长10ms
     */
    private int audioChunkMs = 10;
    /**
     * 10 / 10 gives 1. The capture callback's loop divides by this value.
     */
    int apmCallsPerFrame = frameMs / audioChunkMs;   //每一帧会分为多少次APM计算
    /**
     * 1 * 8000 / 100 gives 80 samples, which is 10 ms at 8 kHz. This relies on sampleRate being
     * declared above, so it already holds 8000 here. initApm recomputes it for the stream's rate.
     */
    int samplesPerFrame = channels * sampleRate / framesPerSecond;   //每一帧长度，8KHZ为80
    AdtsEncoder adtsEncoder;
    /**
     * 回调
     */
    AVFilterListener avFilterListener;
    private String url;
    private int frameRate, rotation;
    private boolean playing;
    /**
     * Static, set by initContext and shared by all instances.
     */
    private static Context appContext;
    /**
     * Becomes true when a frameModel 1 frame calls startRecording. Until then video frames are not
     * written, and onFrameAv writes no audio to the MP4.
     */
    private boolean sentFirstFrame;

    static SyncQueue frameQueue = new SyncQueue();          //画面队列
    private static SyncQueue playbackQueue = new SyncQueue();
    private RecordAudioThread recordAudioThread;
    private boolean audioSendEnabled;
    static SyncQueue sourceQueue = new SyncQueue();         //数据源队列
    int lastWidth, lastHeight;

    private int lastFrameRate;

    long lastVideoTimeMs = 0, lastAudioTimeMs = 0, lastFrameTimeMs = 0;
    long lastAudioSendMs = 0, lastAudioRecordMs = 0;
    long lastDecodeMs = 0;

    /**
     * The default is replaced in onH264Frame by 70% of the frame period.
     */
    double frameIntervalMs = 59.4;       //帧间距ms

    //缓存对象
    AudioQueue audioDecodeBuffer = new AudioQueue();
    private AudioQueue audioEncodeBuffer = new AudioQueue();
    /**
     * Holds network audio waiting for AudioPlaybackThread.
     */
    AudioQueue audioInputBuffer = new AudioQueue(16000);
    /**
     * Regroups capture bytes into 640-byte chunks when APM is on.
     */
    AudioQueue audioOutputBuffer = new AudioQueue(16000);

    /* 音频 */
    int audioType = 0;
    private AacEncoder aacEncoder;
    private AacDecoder aacDecoder = AacDecoder.getInstance();
    AudioQueue audioSinkBuffer = new AudioQueue();              //音频输出

    /**
     * Measures the level when sending is enabled, then encodes the chunk and hands it to the
     * listener. Nothing is delivered while codec is null or when encoding returns null.
     */
    public final void onAudioRecordData(byte[] frame) {
        AudioFrame audioFrame = new AudioFrame();
        // The level is measured only while sending is enabled; otherwise AudioDB keeps its
        // default.
        if (audioSendEnabled) {
            short[] sData = new short[frame.length / 2];
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sData);
            long sum = 0;
            for (int i = 0; i < sData.length; i++) {
                // Each product is at most 32768 * 32768 = 1073741824, which fits an int, and the
                // sum is kept in a long.
                sum += sData[i] * sData[i];
            }
            // The sum is divided by the byte count, not the sample count, using integer division.
            // For a 160-byte frame whose 80 samples are all 100, the sum is 800000, 800000 / 160 =
            // 5000, and 10 * log10(5001) gives 36. An empty frame gives sum 0, so the division is
            // never reached.
            audioFrame.AudioDB = sum == 0 ? 0 : (int) (10 * Math.log10(sum / frame.length + 1));
        }

        /* 音频编码 */

        if (codec == null) {
            // Without a codec the measured level is discarded and nothing reaches the listener.
            return;
        }

        byte[] audioBuff;
        // audioType 1 needs aacEncoder, and only setAudioRecording(true) creates it. Call
        // that before AAC frames arrive.
        if (audioType == 1) {
            audioBuff = aacEncoder.encode(frame);
            audioFrame.frameType = 3;
        } else {
            // Non-AAC audio is encoded by the native codec and tagged as frame type 1.
            audioBuff = codec.encodePCM(frame, frame.length);
            audioFrame.frameType = 1;
        }


        // A null encode result, or no listener, drops the frame.
        if (audioBuff != null) {
            audioFrame.AudioBuff = audioBuff;
            if (avFilterListener != null) {
                avFilterListener.onAudioRecordData(audioFrame);
            }
        }
    }

    /**
     * 构造函数，初始化播放解码对象，音频编码对象
     */
    public MediaStreamManager() {
        // Starts with a codec that has no surface. startSurfacePlayback keeps it, because it only
        // creates a codec when none exists.
        this.codec = new NativeMediaCodec(null);
        if (adtsEncoder == null) {
            adtsEncoder = new AdtsEncoder();
        }
        // Sets up APM for the default 8000 Hz. The releaseApm call finds apm still null here, so
        // it closes nothing.
        if (apmEnabled) {
            releaseApm();
            initApm(sampleRate);
        }
    }

    public final void setVideoListener(CacheFiles listener) {
    }


    /**
     * 传入音频帧参数，包括采样率和编码格式，据此初始化APM
     *
     * @param audioFrame Object
     */
    public final void onAudioFrameParams(AudioFrame audioFrame) {
        // The field is set before initApm, which reads it to compute samplesPerFrame.
        sampleRate = audioFrame.getSampRate();
        // Frame type 3 marks AAC, the same tag onAudioRecordData puts on AAC output.
        if (audioFrame.getFrameType() == 3) {
            audioType = 1;
        } else {
            audioType = 0;
        }
        if (apmEnabled) {
            releaseApm();
            initApm(sampleRate);
        }
    }


    /**
     * 设置视频播放回调，将监听传入滤镜容器
     *
     * @param listener
     */
    public final void setAvFilterListener(AVFilterListener listener) {
        // The same listener is shared with Mp4Recorder and the filter holder singleton.
        this.avFilterListener = listener;
        Mp4Recorder.getInstance().setFilterListener(avFilterListener);
        AvFilterHolderSingleton.INSTANCE.listener = avFilterListener;     //设置滤镜回调
    }


    /**
     * TextureView模式
     *
     * @param textureView  传入播放控件
     * @param channelMinor 主次码流模式
     */
    public final void setTextureView(TextureView textureView, String channelMinor) {
        // A null argument keeps the earlier view, so a view must have been set at least once
        // before this call.
        if (textureView != null) {      //如果控件不为空，则重新设置
            this.textureView = textureView;
        }
        // When the texture is not yet available, attachSurface does nothing, and the listener
        // binds the surface later in onSurfaceTextureAvailable.
        attachSurface(this.textureView.getSurfaceTexture(), channelMinor); //初始化主码流播放模式
        this.textureView.setSurfaceTextureListener(new SurfaceTextureCallback(this, channelMinor));//设置回调，在回调中创建新模式
    }

    /**
     * SurfaceView模式
     *
     * @param surfaceView
     */
    public final void setSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null) {      //如果控件不为空，则重新设置
            // The callback keeps surfaceWidth, surfaceHeight and surface up to date on
            // surfaceChanged.
            surfaceHolderCallback = new SurfaceHolderCallback(this);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceHolderCallback);
            if (codec != null) {
                surface = surfaceHolder.getSurface();
                codec.setSurface(surface);
            }
            if (codec != null && surfaceHolder != null) {
                codec.bindSurface(surfaceHolder.getSurface());
            }
        } else {

            LogCodec.log("mSurfaceView----->null");
        }
    }


    /**
     * 将Surface和滤镜容器绑定
     *
     * @param surfaceTexture 画布
     * @param minor          主次码流
     */

    void attachSurface(SurfaceTexture surfaceTexture, String minor) {
        // Binds at the currently stored surface size. This is whatever the last surface callback
        // stored, or 0 by 0 if none has run.
        if (surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            AvFilterHolderSingleton.INSTANCE.bindSurface(surface, surfaceWidth, surfaceHeight, minor);
        }
    }

    /**
     * @param enabled
     */
    public final void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    /**
     * @return 是否需要APM处理
     */
    public final boolean isApmEnabled() {
        return apmEnabled;
    }

    /**
     * 初始化Apm
     *
     * @param sampleRate
     */
    private void initApm(int sampleRate) {

        // Wideband is chosen only for exactly 16000 Hz; every other rate gets narrowband.
        boolean wideBand = false;
        if (sampleRate == 16000) {
            wideBand = true;
        }
        // Uses the field, not the parameter, so callers set this.sampleRate first. 1 * 16000 /
        // 100 gives 160, and 8000 gives 80.
        samplesPerFrame = channels * this.sampleRate / framesPerSecond;
        try {
            // An APM that is already initialised is kept. samplesPerFrame above is still updated
            // for the new rate.
            if (apm != null && apm.getInit()) {
                return;
            }
            apm = new Apm(false, false, false, false, false, false, false, wideBand);
            apm.HighPassFilter(true);

            apm.AECMSetSuppressionLevel(AecmRoutingMode.Speakerphone);
            apm.AECM(true);
            apm.NS(true);
            apm.NSSetLevel(NsLevel.High);
            apm.AGCSetAnalogLevelLimits(30, 255);
            apm.AGCStreamAnalogLevel();
            apm.AGCSetMode(AgcMode.FixedDigital);
            apm.AGCSetTargetLevelDbfs(5);
            apm.AGCSetcompressionGainDb(30);
            apm.AGCEnableLimiter(true);
            apm.AGC(true);

        } catch (Exception e) {
            // Any setup failure turns APM off. The capture and playback threads then take their
            // non-APM paths.
            apmEnabled = false;
        }

    }

    /**
     * H264解码为RGB数据
     *
     * @param h264 H264数据
     * @return RGB数据
     */
    public static synchronized byte[] decodeH264ToRgb(byte[] h264) {
        // Each call builds its own native codec and releases it before returning. Being static and
        // synchronized, calls do not overlap.
        NativeMediaCodec codec = new NativeMediaCodec(null);
        codec.h264ToRGB(h264, h264.length);
        codec.h264ToRGB(h264, h264.length);

        // A null frame returns null, and the codec is still released.
        byte[] data = codec.getFrame();
        if (data != null) {
            byte[] rgb = MyBitmapFactory.createRGB(data, codec.getResolution()[0], codec.getResolution()[1]);
            //rgb数据传出
            codec.release();
            return rgb;
        } else {
            codec.release();
            return null;
        }
    }

    /**
     * 设置视频记录回调
     *
     * @param sink 视频记录回调
     */
    public final void setVideoSink(CacheFiles sink) {
        // The sink goes onto the shared frame cache whatever the recording state is.
        FrameCache.getInstance().push(sink);
        if (playing) {
            if (0 == 1 && !sentFirstFrame) {
                sentFirstFrame = true;
                Mp4Recorder.getInstance().startRecording(url, frameRate, rotation);
                Mp4Recorder.getInstance().writeVideo(null);
            } else if (sentFirstFrame) {
                Mp4Recorder.getInstance().writeVideo(null);
            }
        }
        if (frameRate != 0) {
            Mp4Recorder.getInstance().setFrameRate(0);
        }
    }

    /**
     * 传入H264码流并放入视频队列
     *
     * @param frame H264对象
     */
    public final void onH264Frame(H264Frame frame) {
        // The interval uses integer division before scaling. At 25 fps it is 40 * 0.7 = 28.0, and
        // at 15 fps it is 66 * 0.7 = 46.2.
        if (frame.frameRate != lastFrameRate) {
            lastFrameRate = frame.frameRate;
            // A zero rate is remembered but leaves frameIntervalMs unchanged, which avoids
            // dividing by zero.
            if (frame.frameRate != 0)
                frameIntervalMs = (1000 / lastFrameRate) * 0.7;
        }
        // Frames that arrive while video is stopped are not queued for display.
        if (videoRunning)
            frameQueue.add(frame);  //帧入队

        if (playing) {
            // Recording starts only at a frameModel 1 frame. Earlier frames are skipped until one
            // arrives.
            if (frame.frameModel == 1 && !sentFirstFrame) {
                sentFirstFrame = true;
                Mp4Recorder.getInstance().startRecording(url, frameRate, rotation);
                Mp4Recorder.getInstance().writeVideo(frame.getH264());
            } else if (sentFirstFrame) {
                Mp4Recorder.getInstance().writeVideo(frame.getH264());
            }
        }
        // This compares against the recording frameRate, not lastFrameRate, so setFrameRate is
        // called for every frame while the two differ.
        if (frame.frameRate != frameRate) {
            Mp4Recorder.getInstance().setFrameRate(frame.frameRate);
        }
    }

    /**
     * 获取语音数据
     *
     * @param data
     */
    public final void onAudioPcm(byte[] data) {
        // Ignored unless the audio thread is running. It forces the G711 path so that
        // AudioPlaybackThread decodes the data.
        if (audioRunning) {
            audioType = 0;
            audioInputBuffer.write(data);
        }
    }

    /**
     * 音视频数据回调，并放入队列
     *
     * @param data
     */
    public final void onFrameAv(FrameAV data) {
        if (audioRunning) {
            // The playback path follows the type of each incoming frame.
            audioType = data.getFrameType();
            if (data.getFrameType() == 1) {
                if (audioPlayEnabled) {
                    // AAC is decoded here only while playback is on; otherwise it is dropped for
                    // playback.
                    aacDecoder.decode(data.getFrameData(), 0, data.getFrameData().length);
                }
            } else {
                // Any non-AAC type is queued for AudioPlaybackThread, which decodes it only when
                // audioType is 0.
                audioInputBuffer.write(data.getFrameData());
            }
        }
        // Once recording has started, type 1 data is also written to the MP4 through
        // writeRecordAudio.
        if (sentFirstFrame && data.getFrameType() == 1) {
            writeRecordAudio(data.getFrameData());
        }
    }

    /**
     * 开启视频线程和音频采集线程
     */
    public final void startThreads() {
        // The video thread is created only once. Later calls only set the flag back to true.
        if (videoThread == null && !videoRunning) {  //第一次创建Thread
            startSurfacePlayback();
            videoRunning = true;
            videoThread = new VideoThread(this);
            videoThread.start();
        } else {
            videoRunning = true;
        }

        // A new playback thread is made only after the old one has ended and cleared this field.
        if (audioPlaybackThread == null && !audioRunning) {
            pcmQueue.clear();
            audioRunning = true;
            audioPlaybackThread = new AudioPlaybackThread(this);
            audioPlaybackThread.start();
        } else {
            audioRunning = true;
        }
    }

    /**
     * 为Codec指定播放界面
     */
    final void startSurfacePlayback() {
        // The constructor already assigns a codec, so a new one is made only when none exists.
        if (codec == null) {
            if (surfaceHolder != null) {
                LogCodec.log("play-->mHolder!=null");
                codec = new NativeMediaCodec(surfaceHolder.getSurface());
            } else {
                LogCodec.log("play-->mHolder==null");
                codec = new NativeMediaCodec(null);
            }
        }
    }

    /**
     * 获取视频播放状态
     *
     * @return true => 运行、false => 已停止
     */
    public final boolean isVideoRunning() {
        return videoRunning;
    }


    /**
     * 停止视频线程、音频线程
     */
    public final void stopVideo() {
        // Only the flags are cleared. AudioPlaybackThread notices audioRunning on its next pass
        // and exits.
        videoRunning = false;
        audioRunning = false;
        audioPlayEnabled = false;

        AvFilterHolderSingleton.INSTANCE.clearSurface();
        LogCodec.log("2_ stop开始销毁Thread---------->");
    }

    /**
     * Only the static queues are cleared; instance buffers such as audioInputBuffer are left as
     * they are.
     */
    public static void resetStatic() {
        frameQueue.clear();
        audioPlayQueue.clear();
        pcmQueue.clear();
        sourceQueue.clear();
        playbackQueue.clear();
    }


    /**
     * 开始录制视频
     *
     * @param url        视频地址
     * @param fr         帧率
     * @param rotation   录像旋转角度
     */
    public final void startPlayback(String url, int fr, int rotation) {
        // rotation is updated even while a recording runs; url and frame rate are not.
        this.rotation = rotation;

        //音频播放

        if (audioPlaybackThread == null && !audioRunning) {
            // audioRunning must be true before start, because the thread's loop checks it first
            // and would otherwise exit at once.
            audioRunning = true;
            pcmQueue.clear();
            audioPlaybackThread = new AudioPlaybackThread(this);
            audioPlaybackThread.start();
        } else {
            audioRunning = true;
        }

        // While a recording is active, a second call changes only rotation. url and frame rate
        // stay as they were.
        if (!playing && !recordEnabled) {
            sourceQueue.clear();
            this.url = url;
            this.frameRate = fr;
            playing = true;
            recordEnabled = true;
            playbackQueue.clear();
            // A new RecordAudioThread is started for each recording.
            recordAudioThread = new RecordAudioThread(this);
            recordAudioThread.start();

        }
    }

    /**
     * 在当前时间点开始录制视频
     *
     * @param url 视频地址
     * @param fr  帧率
     */
    public final void startPlaybackAt(String url, int fr) {
        //音频播放
        if (audioPlaybackThread == null && !audioRunning) {
            // Works like startPlayback, except that rotation keeps its earlier value.
            audioRunning = true;
            pcmQueue.clear();
            audioPlaybackThread = new AudioPlaybackThread(this);
            audioPlaybackThread.start();
        } else {
            audioRunning = true;
        }

        if (!playing && !recordEnabled) {
            sourceQueue.clear();
            this.url = url;
            this.frameRate = fr;
            playing = true;
            recordEnabled = true;
            playbackQueue.clear();
            recordAudioThread = new RecordAudioThread(this);
            recordAudioThread.start();
        }
    }


    /**
     * 设置录像参数
     *
     * @param url       保存地址
     * @param frameRate 帧率
     */
    public final void setUrlAndFrameRate(String url, int frameRate) {
        // Read by startRecording when the next frameModel 1 frame arrives. A later startPlayback
        // overwrites them.
        this.url = url;
        this.frameRate = frameRate;
    }

    /**
     * 录制播放及视频参数
     *
     * @param url
     * @param frameRate
     * @param rotation
     */
    public final void setUrlFrameRateAndHeight(String url, int frameRate, int rotation) {
        this.url = url;
        this.frameRate = frameRate;
        this.rotation = rotation;
    }

    /**
     * 初始化Content
     *
     * @param context 上下文
     */
    public static void initContext(Context context) {
        appContext = context;
        Mp4Recorder.setContext(context);
    }

    /**
     * 获取录制状态
     *
     * @return true => 录制中、false => 停止录制
     */
    public final boolean isPlaying() {
        return playing;
    }


    /**
     * 结束播放，存储视频
     */
    public final void stopPlayback() {
        lastFrameRequested = false;
        // The audio thread is kept alive while video is still running.
        if (!videoRunning) {
            audioRunning = false;   //如果视频不在运行则音频线程停止
        }
        recordEnabled = false;
        Mp4Recorder.getInstance().stopRecording();
        playing = false;
        // Reset so that the next recording again waits for a frameModel 1 frame.
        sentFirstFrame = false;
    }

    /**
     * 结束播放，存储视频
     */
    public final void stopPlaybackKeepSurface(boolean keepSurface) {

        lastFrameRequested = false;
        if (!videoRunning) {
            audioRunning = false;   //如果视频不在运行则音频线程停止
        }
        recordEnabled = false;
        // Same as stopPlayback, except that keepSurface is passed on to the recorder's stop.
        Mp4Recorder.getInstance().stopRecording(keepSurface);
        playing = false;
        sentFirstFrame = false;
    }

    /**
     * 将回调传递到Mp4Recorder
     *
     * @param listener 回调
     */

    public static void setVideoPackagedListener(VideoPackagedListener listener) {
        Mp4Recorder.getInstance().setPackagedListener(listener);
    }


    /**
     * 设置录音
     *
     * @param recording
     */
    public final void setAudioRecording(boolean recording) {
        if (recording) {
            // Any earlier encoder is stopped, and a new one is built at the current sampleRate.
            if (aacEncoder != null) {
                aacEncoder.stop();
            }
            aacEncoder = new AacEncoder(sampleRate);
            // The callback is registered before start so that the first captured data reaches
            // onAudioRecordData.
            AudioRecorderHolder.getInstance().setAudioDataCallback(audioCaptureCallback);
            AudioRecorderHolder.getInstance().start();
        } else {
            // Stopping does not stop aacEncoder; the next true call replaces it.
            if (AudioRecorderHolder.getInstance().isStarted()) {
                AudioRecorderHolder.getInstance().stop();
            }
        }
    }


    /**
     * 设置播放，启动时按需创建audioTrack，停止时暂停播放
     *
     * @param playing true => 启动，false => 停止
     */
    public final void setAudioPlaying(boolean playing) {
        if (playing) {
            // Queued audio from an earlier session is discarded before playback resumes.
            audioPlayQueue.clear();
            audioPlayEnabled = true;
            // An initialised track is reused with a new write thread, and no new decoder start or
            // track is created.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
                audioWriteThread = new AudioWriteThread(this);
                audioWriteThread.start();
            } else if (audioTrack == null || audioTrack.getState() != AudioTrack.PLAYSTATE_PLAYING) {
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // When an AudioRecord exists, the track is created with its session id.
                if (audioRecord == null) {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                } else {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
                }

                // The AAC decoder is started at the same rate as the track.
                aacDecoder.start(sampleRate);

                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.play();
                }

                audioWriteThread = new AudioWriteThread(this);
                audioWriteThread.start();
            }
            LogCodec.log("startAudioTrack----->" + audioPlayEnabled);


            // The sink callback is set again on every enable.
            aacDecoder.setCallback(new AudioSink(this));
        } else {
            audioPlayEnabled = false;
            // The track is stopped only while it is playing, and is kept for reuse on the next
            // enable.
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
        }

    }

    /**
     * 获取音频播放状态
     *
     * @return 是否正在播放
     */
    public final boolean isAudioPlaying() {
        return audioPlayEnabled;
    }

    /**
     * 获取音频录制状态
     *
     * @return 是否正在录制
     */
    public final boolean isAudioRecording() {
        return AudioRecorderHolder.getInstance().isStarted();
    }

    /**
     * 请求一帧数据
     *
     * @param requested 请求
     */
    public final void setLastFrameRequested(boolean requested) {
        lastFrameRequested = true;
    }

    /**
     * 获取视频的宽和高
     *
     * @return 宽和高
     */
    public final int[] getResolution() {
        // Without a codec this returns {0, 0}.
        return codec != null ? codec.getResolution() : new int[2];
    }

    public final void setRotate(int rotate) {
        if (codec != null) {
            codec.setRotate(rotate);
        }
    }

    /**
     * 初始化AudioRecord
     *
     * @param audioType
     * @param sampleRate
     */
    public final void initAudioRecordAndTrack(int audioType, int sampleRate) {
        // The fields are set first. The recorder holder is also given the new rate.
        this.audioType = audioType;
        this.sampleRate = sampleRate;
        AudioRecorderHolder.getInstance().setSampleRate(sampleRate);
        LogCodec.log("initAudioRecordAndTrack---->" + sampleRate);
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        LogCodec.log("init size=" + bufferSize);
        // The earlier AudioRecord is released before it is replaced.
        if (audioRecord != null) {
            audioRecord.release();
        }
        // The buffer is four times the platform minimum; for example, a 640-byte minimum gives
        // 2560.
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize << 2);
        try {
            // The echo canceller is attached only when the platform reports it is available. A
            // failure is only logged.
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化AudioRecord
     */
    public final void initAudioRecord() {
        // Same as initAudioRecordAndTrack but uses the current sampleRate, and leaves audioType
        // and the recorder holder untouched.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize << 2);
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测回声是否可用
     */
    public static boolean isEchoCancelerAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * 检测噪声是否可用
     */
    public static boolean isNoiseSuppressorAvailable() {
        return NoiseSuppressor.isAvailable();
    }


    /**
     * 释放音频，停止线程，回收内存
     */
    public final void releaseAudio() {
        // This flag also makes AudioPlaybackThread leave its loop.
        audioRunning = false;
        if (audioRecord != null) {
            // stop is called only while recording is under way; release follows either way.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
        }
        if (aacEncoder != null) {
            aacEncoder.stop();
        }
        LogCodec.log("releaseAudio -->");

        if (aacDecoder != null) {
            aacDecoder.stop();
        }


        releaseApm();
    }

    private void releaseApm() {
        // Nothing is closed when APM is disabled, for example after a setup failure in initApm.
        if (apmEnabled) {
            if (apm != null) {
                apm.close();
            }
        }
    }

    void writeRecordAudio(byte[] data) {
        // Null data is neither counted nor written.
        if (data == null) return;
        recordAudioCount++;
        Mp4Recorder.getInstance().writeAudio(data);
    }

    /**
     * 回调最后一帧的RGB数据
     *
     * @param width  宽
     * @param height 高
     * @param force  true => 无需请求直接回调
     */
    void deliverLastFrame(int width, int height, boolean force) {
        // With no codec nothing is delivered, even when force is true.
        if (codec != null) {
            // The force path ignores lastFrameRequested but still needs a listener, and it clears
            // any pending request.
            if (force) {
                if (avFilterListener != null) {
                    lastFrameRequested = false;
                    byte[] frame = codec.getFrame();
                    // A missing frame still gets an answer, with null data and a 0 by 0 size.
                    if (frame == null) {
                        avFilterListener.onLastFrameRgbData(null, 0, 0, true);
                        return;
                    }
                    int[] colors = MyBitmapFactory.convertByteToColor(frame);
                    if (colors == null) {
                        avFilterListener.onLastFrameRgbData(null, 0, 0, true);
                        return;
                    }
                    // The size reported is the caller's width and height, not the codec's
                    // resolution.
                    avFilterListener.onLastFrameRgbData(colors, width, height, true);
                }
            } else if (lastFrameRequested && avFilterListener != null) {
                lastFrameRequested = false;
                byte[] frame = codec.getFrame();
                if (frame == null) {
                    avFilterListener.onLastFrameRgbData(null, 0, 0, false);
                    return;
                }
                int[] colors = MyBitmapFactory.convertByteToColor(frame);
                if (colors == null) {
                    avFilterListener.onLastFrameRgbData(null, 0, 0, false);
                    return;
                }
                avFilterListener.onLastFrameRgbData(colors, width, height, false);
            }
        }
    }

    void log(String message) {
        LogCodec.log(message);
    }

    void sleepFrame(long ms) {
        try {
            // Sleeps the frame interval it is given. An interrupt is swallowed, which also clears
            // the thread's interrupt status.
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }


    /**
     * 设置音频编码（采集）的标识
     *
     * @param enabled true => 计算音频DB
     */
    public final void setAudioSendEnabled(boolean enabled) {
        audioSendEnabled = enabled;
    }


    /**
     * 写入录制的音频帧
     *
     * @param frame 音频帧
     */
    public final void onAudioFrameAv(FrameAV frame) {
        // Only type 1 audio is written. Unlike onFrameAv, this does not wait for sentFirstFrame.
        if (frame.getFrameType() == 1) {
            writeRecordAudio(frame.getFrameData());
        }
    }

    /**
     * 录制H264Frame
     *
     * @param frame H264Frame
     */
    public final void onH264FrameRecord(H264Frame frame) {
        // Marks recording as active without starting the audio thread or RecordAudioThread.
        if (!playing) {
            playing = true;
        }
        // The same gate as onH264Frame: the file starts at the first frameModel 1 frame.
        if (frame.frameModel == 1 && !sentFirstFrame) {
            sentFirstFrame = true;
            Mp4Recorder.getInstance().startRecording(url, frameRate, rotation);
            Mp4Recorder.getInstance().writeVideo(frame.getH264());
        } else if (sentFirstFrame) {
            Mp4Recorder.getInstance().writeVideo(frame.getH264());
        }
        if (frame.frameRate != frameRate) {
            Mp4Recorder.getInstance().setFrameRate(frame.frameRate);
        }
    }

    /**
     * 存放视频回调
     *
     * @param sink
     */
    public final void setVideoListenerAndStart(CacheFiles sink) {
        // Marks recording as active. A null video sample is written only if a frame has already
        // started the file.
        if (!playing) {
            playing = true;
        }
        if (0 == 1 && !sentFirstFrame) {
            sentFirstFrame = true;
            Mp4Recorder.getInstance().startRecording(url, frameRate, rotation);
            Mp4Recorder.getInstance().writeVideo(null);
        } else if (sentFirstFrame) {
            Mp4Recorder.getInstance().writeVideo(null);
        }
        if (frameRate != 0) {
            Mp4Recorder.getInstance().setFrameRate(0);
        }
    }


    /**
     * 获取SDK版本
     */
    public static String getVersion() {
        return "v1.2.1-20201202";
    }

    /**
     * Counts audio chunks passed to the MP4 writer by writeRecordAudio.
     */
    int recordAudioCount;
}
