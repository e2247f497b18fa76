/*
 * Plain stand-in for the WebRTC audio-processing engine (echo control, noise suppression, gain
 * control), which is not rebuilt here. Its settings are accepted and have no effect; the
 * samples are left as they are.
 */
package com.jalvivia.media.sdk;

public class Apm {
    private boolean init;

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic,
               boolean beamforming, boolean nextGenerationAec, boolean experimentalNs,
               boolean experimentalAgc, boolean wideBand) {
        init = true;
    }

    public boolean getInit() {
        return init;
    }

    public void close() {
        init = false;
    }

    public void HighPassFilter(boolean enable) {
    }

    public void AECMSetSuppressionLevel(AecmRoutingMode mode) {
    }

    public void AECM(boolean enable) {
    }

    public void NS(boolean enable) {
    }

    public void NSSetLevel(NsLevel level) {
    }

    public void AGCSetAnalogLevelLimits(int minLevel, int maxLevel) {
    }

    public void AGCStreamAnalogLevel() {
    }

    public void AGCSetMode(AgcMode mode) {
    }

    public void AGCSetTargetLevelDbfs(int level) {
    }

    public void AGCSetcompressionGainDb(int gain) {
    }

    public void AGCEnableLimiter(boolean enable) {
    }

    public void AGC(boolean enable) {
    }

    public void SetStreamDelay(int delayMs) {
    }

    public void ProcessCaptureStream(short[] samples, int offset) {
    }
}
