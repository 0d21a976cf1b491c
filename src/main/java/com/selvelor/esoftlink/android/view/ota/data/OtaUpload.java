/*
 * Holds the state of one firmware upload across its binaries. For each binary, initBinaryUpload
 * loads the file as numbered chunks and marks the binary UPLOADING. The caller then fetches chunks
 * by index, advances the sent counter and checks allPartSent. Per-binary statuses kept in
 * insertion order decide which binary comes next and how many parts count as already sent. clear
 * drops the per-binary state but keeps the OTA, chunk size, total, restart flag and MD5 flag.
 */
package com.selvelor.esoftlink.android.view.ota.data;

import android.content.Context;
import android.util.SparseArray;

import com.selvelor.esoftlink.android.entity.OtaApiStatus.Ota;
import com.selvelor.esoftlink.android.entity.OtaApiStatus.OtaContent;
import com.selvelor.esoftlink.android.entity.OtaApiStatus.OtaPart;
import com.selvelor.esoftlink.android.view.ota.OtaUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OtaUpload {

    private int currentChunkPartSend;
    private OtaContent currentOtaContent;
    private SparseArray<byte[]> currentPartToUploadAsByte;
    /**
     * Insertion order matters: getNextBinaryToUpload returns the first binary, in the order first
     * put, that is not UPLOADED.
     */
    private LinkedHashMap<OtaPart, PartStatus> currentPartStatus;
    private Context context;
    private Ota currentOta;
    private int otaChunkSize;
    private int totalNumberOfPart;
    private boolean needToRestartBinaryUpload;
    private boolean hasCheckMd5;
    private OtaPart currentOtaPart;
    /**
     * 1-based position of the current binary in the OTA content list.
     */
    private int otaPartIndex;

    public OtaUpload(Context context, Ota currentOta, int otaChunkSize) {
        this.context = context;
        this.currentOta = currentOta;
        this.otaChunkSize = otaChunkSize;
        this.currentPartStatus = new LinkedHashMap<>();
        this.needToRestartBinaryUpload = false;
    }

    /**
     * The part must appear in the OTA contents, or the content is null and reading its localPath
     * fails. Resetting the counter and the restart flag comes before the file load, so a restarted
     * binary starts again from chunk 0.
     */
    public void initBinaryUpload(OtaPart otaPart) {
        this.currentChunkPartSend = 0;
        this.currentOtaPart = otaPart;
        this.needToRestartBinaryUpload = false;
        OtaPartDescription otaPartDescription = getContentFromPart(currentOta, otaPart);
        this.currentOtaContent = otaPartDescription.otaContent;
        this.otaPartIndex = otaPartDescription.otaPartIndex;
        this.currentPartToUploadAsByte = OtaUtils.buildOtaFileMap(context, currentOtaContent.localPath, otaChunkSize);
        updateCurrentOtaPartStatus(PartStatus.UPLOADING);
    }

    /**
     * After clear, the chunk map is null. initBinaryUpload must run again before getPartToUpload
     * or allPartSent.
     */
    public void clear() {
        this.currentChunkPartSend = 0;
        this.currentOtaPart = null;
        this.currentOtaContent = null;
        this.currentPartToUploadAsByte = null;
        this.currentPartStatus = new LinkedHashMap<>();
    }

    public byte[] getPartToUpload(int index) {
        // Indexes outside 0 to size-1 return null rather than throwing.
        if(index >= 0 && index < currentPartToUploadAsByte.size()) {
            return currentPartToUploadAsByte.get(index);
        }
        return null;
    }

    public int getSoftwareVersion() {
        return currentOta.version;
    }

    /**
     * The new count is the argument plus one, not the stored value plus one. Passing 4 stores and
     * returns 5.
     */
    public int incrementAnfGetCurrentChunkParSent(int currentChunkParSend) {
        this.currentChunkPartSend = currentChunkParSend + 1;
        return this.currentChunkPartSend;
    }

    /**
     * True once the counter reaches the chunk count. Example: with 42 chunks, true after the
     * counter reaches 42.
     */
    public boolean allPartSent() {
        return currentChunkPartSend >= currentPartToUploadAsByte.size();
    }

    public boolean isReadyToUpload() {
        return currentPartToUploadAsByte != null;
    }

    public String getMd5() {
        return currentOtaContent.hash;
    }

    /**
     * The first put of a binary fixes its place in the upload order. Later puts only change its
     * status.
     */
    public void updateBinaryStatus(OtaPart binary, PartStatus partStatus) {
        currentPartStatus.put(binary, partStatus);
    }

    /**
     * Does nothing when no binary is current, as after clear or before the first initBinaryUpload.
     */
    public void updateCurrentOtaPartStatus(PartStatus partStatus) {
        if(currentOtaPart != null)
            currentPartStatus.put(currentOtaPart, partStatus);
    }

    public int getCurrentNumberOfPartForBinary() {
        // -1 distinguishes "no binary loaded" from a loaded file with zero chunks.
        if(currentPartToUploadAsByte == null)
            return  -1;
        return currentPartToUploadAsByte.size();
    }

    public OtaPart getCurrentOtaPart() {
        return currentOtaPart;
    }

    public OtaPart getNextBinaryToUpload() {
        for(Map.Entry<OtaPart, PartStatus> binaryStatus : currentPartStatus.entrySet()) {
            if(binaryStatus.getValue() != PartStatus.UPLOADED)
                return binaryStatus.getKey();
        }
        // Null when the status map is empty or every binary is UPLOADED.
        return null;
    }

    public OtaContent getCurrentOtaContent() {
        return currentOtaContent;
    }

    public List<OtaContent> getAllBinaryToUpload() {
        return currentOta.contents;
    }

    public int getOtaChunkSize() {
        return otaChunkSize;
    }

    public int getTotalNumberOfPart() {
        return totalNumberOfPart;
    }

    public void setTotalNumberOfPart(int totalNumberOfPart) {
        this.totalNumberOfPart = totalNumberOfPart;
    }

    /*
    Return the given number of part plus the number of parts of every uploaded binary
     */
    public int getNumberOfPartSent(int initialNumberOfPart) {
        // Each UPLOADED binary adds the part count computed from its content size. Example:
        // starting at 5 with one uploaded binary of 42 parts, the result is 47.
        int sent = initialNumberOfPart;
        for(Map.Entry<OtaPart, PartStatus> binaryStatus : currentPartStatus.entrySet()) {
            if(binaryStatus.getValue() == PartStatus.UPLOADED)
                sent += OtaUtils.computeNumberOfParts(otaChunkSize, getContentFromPart(currentOta, binaryStatus.getKey()).otaContent);
        }
        return sent;
    }

    public boolean isHasCheckMd5() {
        return hasCheckMd5;
    }

    public void setHasCheckMd5(boolean hasCheckMd5) {
        this.hasCheckMd5 = hasCheckMd5;
    }

    /**
     * Stays set until the next initBinaryUpload resets it.
     */
    public void needToRestartBinaryUpload() {
        this.needToRestartBinaryUpload = true;
    }

    public boolean isNeededToRestartBinaryUpload() {
        return needToRestartBinaryUpload;
    }

    public int getOtaPartIndex() {
        return otaPartIndex;
    }

    private OtaPartDescription getContentFromPart(Ota ota, OtaPart part) {
        OtaContent otaContentFound = null;
        // Counting starts at 1. If no content matches, index ends at contents size plus one and
        // the content is null.
        int index = 1;
        for(OtaContent otaContent : ota.contents) {
            if(otaContent.part == part) {
                otaContentFound = otaContent;
                break;
            }
            index++;
        }
        return OtaPartDescription.of(otaContentFound, index);
    }

    public enum PartStatus {
        WAITING,
        UPLOADING,
        UPLOADED,
        FAILED;
    }

    /**
     * Pairs a content with its 1-based position, so one scan of the list yields both.
     */
    private static class OtaPartDescription {

        public final OtaContent otaContent;
        public final int otaPartIndex;

        private OtaPartDescription(OtaContent otaContent, int otaPartIndex) {
            this.otaContent = otaContent;
            this.otaPartIndex = otaPartIndex;
        }

        public static OtaPartDescription of (OtaContent otaContent, int otaPartIndex) {
            return new OtaPartDescription(otaContent, otaPartIndex);
        }
    }
}
