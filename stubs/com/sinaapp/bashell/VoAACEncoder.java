// Stand-in for the native AAC encoder (libVoAACEncoder): Enc hands the PCM on unchanged.
package com.sinaapp.bashell;

public class VoAACEncoder {
    private boolean inited;

    public int Init(int sampleRate, int bitRate, short channels, short adtsUsed) {
        inited = true;
        return 0;
    }

    public byte[] Enc(byte[] pcm) {
        return inited ? pcm : null;
    }

    public int Uninit() {
        inited = false;
        return 0;
    }
}
