/*
 * Part of the stand-in for the WebRTC audio-processing engine (see Apm).
 */
package com.jalvivia.media.sdk;

public enum NsLevel {
    High
}
