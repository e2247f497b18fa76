/*
 * Front end of the media SDK: each controller owns one MediaStreamManager and forwards playback,
 * live H.264 and audio input, talkback, MP4 recording and snapshot requests to it. The static init
 * must run first, since it passes the application context to MediaStreamManager and CodecWrapper.
 * Some settings, such as the packaged-video listener and the voice effects, live in static or
 * singleton objects and so are shared by every controller.
 */
package com.jalvivia.sdk;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import com.amoment.audio.AudioRecorderHolder;
import com.jalvivia.media.sdk.CodecWrapper;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;
import com.jalvivia.sdk.utlis.MediaStreamManager;

public class XmMovieViewController {

	/**
	 * Created with the controller and never replaced, so each controller drives its own stream
	 * while static state stays shared.
	 */
	private MediaStreamManager engine = new MediaStreamManager();

	public static void init(Context context) {
		if (context != null) {
			// Keeps the application context rather than the caller's context, so the static field
			// does not hold a screen alive after it closes.
			XmMovieViewController.appContext = context.getApplicationContext();
			MediaStreamManager.initContext(appContext);
		}
		// Called even when context is null, so CodecWrapper then gets whatever appContext held
		// from an earlier init, or null.
		CodecWrapper.setContext(appContext);
	}

	private static Context appContext;

	/**
	 * Static and synchronized, so decodes from all controllers are serialized on the class lock.
	 */
	public static synchronized byte[] h264ToRGB(byte[] data) {

		return MediaStreamManager.decodeH264ToRgb(data);
	}

	public XmMovieViewController() {
		LogCodec.log("XmMovieViewController-------------------->Create:"
				+ engine.toString());
	}

	public void setSurfaceView(SurfaceView view) {
		engine.setSurfaceView(view);
	}

	public void setTextureView(TextureView textureView, String stream) {
		engine.setTextureView(textureView, stream);
	}

	/** 设置视频接收数据类 */
	public void setVideoFrame(CacheFiles cacheFiles) {
		engine.setVideoListener(cacheFiles);
	}

	public void setAudioFrame(AudioFrame data) {
		engine.onAudioFrameParams(data);
	}

	public int[] getVideoResolution() {
		return engine.getResolution();
	}

	public MediaStreamManager getJalvivia() {
		return engine;
	}
	
	/**
	 * 启用麦克风说话后波形功能
	 * 
	 * @param enable
	 *            开关
	 */
	public void enableMicDB(boolean enable) {
		engine.setAudioSendEnabled(enable);
	}

	/**
	 * 输入音视频原始数据
	 * 
	 * @param data
	 *            原始数据封装类
	 */
	public void InputMediaH264(H264Frame data) {
		engine.onH264Frame(data);
	}

	public void InputMediaG711(byte[] data) {
		engine.onAudioPcm(data);
	}
	
	public void InputMediaAudio(FrameAV data) {
		engine.onFrameAv(data);
	}

	/**
	 * 启用视频渲染
	 */
	public void play() {
		engine.startThreads();
	}

	/**
	 * 查询是否正在播放
	 * 
	 * @return true 正在播放，false 没有播放
	 */
	public boolean isPlay() {
		return engine.isVideoRunning();
	}

	public void stop() {
		engine.stopVideo();
	}

	public void forceClose() {
		// A static reset on MediaStreamManager; it is not limited to this controller's engine.
		MediaStreamManager.resetStatic();
	}

	public void releaseVideo() {

	}

	public void releaseAudio() {
		engine.releaseAudio();
	}

	/**
	 * 初始化实时音频
	 */
	public void initAudioRecordAndTrack() {
		engine.initAudioRecord();
	}

	public void initAudioRecordAndTrack(int audioType, int sampleRate) {
		engine.initAudioRecordAndTrack(audioType, sampleRate);
	}

	/**
	 * 采集实时视频录制为mp4格式
	 * 
	 * @param mp4FilePath
	 *            保存路径
	 */
	public void startRecordToMP4(String mp4FilePath, int wForOper, int ratio,
			int rotation) {
		// wForOper and ratio are not passed on; only the path and rotation reach the engine. The
		// frame rate comes from the frames.
		engine.startPlayback(mp4FilePath, 0, rotation);
	}

	/**
	 * 采集实时视频录制为mp4格式
	 * 
	 * @param mp4FilePath
	 *            保存路径
	 */
	public void startRecordToMP4(String mp4FilePath, int width, int height,
			int rotation, int frameRate) {
		// width and height are not forwarded; only the path, frame rate and rotation reach the
		// engine.
		engine.startPlayback(mp4FilePath, frameRate, rotation);
	}

	public void startRecordMP4File(String strFilePath, int fps) {
		engine.setUrlAndFrameRate(strFilePath, fps);
	}

	/**
	 * 播放文件旋转角度
	 */
	public void setRotate(int rotate){
		engine.setRotate(rotate);
	}
	
	/**
	 * 录制分辨率改变的视频
	 * 
	 * @param path
	 *            录制的路径
	 */
	public void startRecordMP4File(String path, int fps, int rotate) {
		engine.setUrlFrameRateAndHeight(path, fps, rotate);
	}

	/**
	 * 查询是否正在录制mp4文件
	 * 
	 * @return true 在录制 false 没有录制
	 */
	public boolean isRecord() {
		return engine.isPlaying();
	}

	/**
	 * 停止采集视频录制mp4
	 */
	public void stopRecordToMP4() {
		engine.stopPlayback();
	}

	/**
	 * 停止采集视频录制mp4
	 */
	public void stopRecordToMP4(boolean isStopRender) {
		engine.stopPlaybackKeepSurface(isStopRender);
	}

	/**
	 * 对讲功能
	 */
	public void talkback(boolean enable) {
		engine.setAudioRecording(enable);
	}

	public void enableAudio(boolean enable) {
		engine.setAudioPlaying(enable);
	}

	public boolean isAECAailable() {
		// Reports echo cancellation as available when the engine's APM is enabled, and only
		// otherwise asks MediaStreamManager whether the platform canceller exists.
		if (engine.isApmEnabled()) {
			return true;
		}
		return MediaStreamManager.isEchoCancelerAvailable();
	}

	/**
	 * 判断是否支持降噪能力
	 * 
	 * @return true 支持 false 不支持
	 */
	public boolean isNSAvailable() {
		// Same rule as isAECAailable, applied to noise suppression.
		if (engine.isApmEnabled()) {
			return true;
		}
		return MediaStreamManager.isNoiseSuppressorAvailable();
	}

	/**
	 * 查询是否有声音
	 * 
	 * @return true 有声音 false 没有声音
	 */
	public boolean isEnableAudio() {
		return engine.isAudioPlaying();
	}

	/**
	 * 查询是否对讲
	 * 
	 * @return true 对讲 false 没有对讲
	 */
	public boolean isTalkback() {
		return engine.isAudioRecording();
	}

	public boolean SnapImageFile(String bmpFilePath, int wForOper) {
		return false;
	}

	public boolean getBitmap(String imgPath, int type) {
		return false;
	}

	public void snapImageRgb() {
		// Only raises a request flag on the engine and returns at once; no image is produced in
		// this call.
		engine.setLastFrameRequested(true);
	}

	public void setAECM(boolean enabled) {
		engine.setVideoEnabled(enabled);
	}

	public void setFilterListener(AVFilterListener avFilterListener) {
		if (engine != null) {
			engine.setAvFilterListener(avFilterListener);
		}
	}

	public void setVideoPackagedListener(VideoPackagedListener videoPackagedListener) {
		// Static setter, so the listener is set on MediaStreamManager as a whole rather than on
		// this controller's engine.
		MediaStreamManager.setVideoPackagedListener(videoPackagedListener);
	}

	public void InputMP4H264(H264Frame data) {
		// Uses the engine's onH264FrameRecord, distinct from the onH264Frame used by
		// InputMediaH264.
		engine.onH264FrameRecord(data);
	}

	public void inputMP4Video(CacheFiles cacheFiles) {
		engine.setVideoListenerAndStart(cacheFiles);
	}

	public void InputMP4AAC(FrameAV data) {
		engine.onAudioFrameAv(data);
	}

	public void inputVideoFrame(CacheFiles cacheFiles) {
		engine.setVideoSink(cacheFiles);
	}

	public void setSoundTouch(boolean onOff) {
		// Voice effects go to the AudioRecorderHolder singleton and so apply to all controllers at
		// once.
		AudioRecorderHolder.getInstance().setSoundTouch(onOff);
	}

	public void setTempoChange(float change) {
		AudioRecorderHolder.getInstance().setTempoChange(change);
	}

	public void setPitchSemiTones(int change) {
		AudioRecorderHolder.getInstance().setPitchSemiTones(change);

	}

	public String getVersion() {
		return MediaStreamManager.getVersion();
	}

}
