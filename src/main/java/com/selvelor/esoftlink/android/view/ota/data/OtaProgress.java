/*
 * An immutable snapshot of upload progress: an overall progress and max, the chunks sent and the
 * total for the current binary, which part it is, and its index among all binaries. Values are
 * stored as given, with no range checks.
 */
package com.selvelor.esoftlink.android.view.ota.data;

import com.selvelor.esoftlink.android.entity.OtaApiStatus.OtaPart;

public class OtaProgress {

    private int progress;
    private int max;
    private int binarySentChunk;
    private int binaryTotalChunk;
    private OtaPart otaPart;
    private int binaryIndex;
    private int totalNumberOfBinary;

    public OtaProgress(int progress, int max, int binarySentChunk, int binaryTotalChunk, OtaPart otaPart, int binaryIndex, int totalNumberOfBinary) {
        this.progress = progress;
        this.max = max;
        this.binarySentChunk = binarySentChunk;
        this.binaryTotalChunk = binaryTotalChunk;
        this.otaPart = otaPart;
        this.binaryIndex = binaryIndex;
        this.totalNumberOfBinary = totalNumberOfBinary;
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public int getBinarySentChunk() {
        return binarySentChunk;
    }

    public int getBinaryTotalChunk() {
        return binaryTotalChunk;
    }

    public int getBinaryIndex() {
        return binaryIndex;
    }

    public int getTotalNumberOfBinary() {
        return totalNumberOfBinary;
    }

    public OtaPart getOtaPart() {
        return otaPart;
    }
}
