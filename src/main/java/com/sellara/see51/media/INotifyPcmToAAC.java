package com.sellara.see51.media;

/**
 * Events of a PcmToAAC run: pts and total are in seconds. Called on the converter thread.
 */
public interface INotifyPcmToAAC {
	void OnMp3Over();

	void handlePcmData(int pts, int ptsTotal, int pcmLen);
}
