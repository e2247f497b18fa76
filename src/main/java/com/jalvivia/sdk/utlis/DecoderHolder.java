/*
 * Holds the shared AacDecoder that getInstance returns, built on first access.
 */
package com.jalvivia.sdk.utlis;

final class DecoderHolder {
    static AacDecoder instance = new AacDecoder();
}
