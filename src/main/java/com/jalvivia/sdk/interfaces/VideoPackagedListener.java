/*
 * Callbacks for the start and the end of packaging; the end carries an MP4Info.
 */
package com.jalvivia.sdk.interfaces;

import com.jalvivia.sdk.MP4Info;

public interface VideoPackagedListener {

    void onStartedPackaged();

    void onStopPackaged(MP4Info mP4Info);
}
