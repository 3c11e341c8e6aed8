package com.ic70.kkplayer.kkplayer;

/**
 * Receives the PCM the player decodes: pts and totalpts in ms, 16-bit little-endian samples.
 */
public interface IKKAudioToPcm {
    void OnRecPcmBuffer(int obj, int pts, int totalpts, byte[] pcmbuffer);
}
