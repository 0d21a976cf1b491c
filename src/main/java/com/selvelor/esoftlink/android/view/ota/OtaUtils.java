/*
 * Splits a locally stored firmware file into numbered chunks for upload and counts those chunks in
 * advance. The file is read in 4096-byte blocks, and each block is cut into chunks of the
 * requested size. The count methods reproduce that same cutting from a content's encoded byte
 * size, so progress totals match the map built from the file. Two switch methods convert between
 * the numeric firmware part index and the OtaPart enum.
 */
package com.selvelor.esoftlink.android.view.ota;

import android.content.Context;
import android.util.SparseArray;

import com.selvelor.esoftlink.android.entity.OtaApiStatus;
import com.selvelor.esoftlink.android.entity.OtaApiStatus.OtaPart;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class OtaUtils {

    /**
     * Read buffer size. Chunk boundaries restart at every block, so this value also shapes the
     * part count.
     */
    private static final int OTA_BLOCK_SIZE = 4096;

    /**
     * Returns an empty map for a null context or an empty path. On an IOException the error is
     * logged and the chunks read so far are returned.
     */
    public static SparseArray<byte[]> buildOtaFileMap(Context context, String contentLocalPath, int otaChunkSize) {
        SparseArray<byte[]> fileAsByte = new SparseArray<>();
        if(context == null || TextUtils.isNullOrEmpty(contentLocalPath)) {
            return fileAsByte;
        }

        try (InputStream inputStream = context.openFileInput(contentLocalPath)) {
            byte[] buff = new byte[OTA_BLOCK_SIZE];
            int bytesRead;
            // Each read fills at most 4096 bytes, and its bytes are chunked on their own, so no
            // chunk spans two reads.
            while ((bytesRead = inputStream.read(buff)) != -1) {
                fillFileOtaMap(fileAsByte, buff, bytesRead, otaChunkSize);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return fileAsByte;
    }

    public static int computeNumberOfPartsOfFullOta(int otaChunkSize, List<OtaApiStatus.OtaContent> otaContents) {
        int totalOtaNumberOfParts = 0;
        for(OtaApiStatus.OtaContent otaContent : otaContents) {
            totalOtaNumberOfParts += computeNumberOfParts(otaChunkSize, otaContent);
        }
        return totalOtaNumberOfParts;
    }

    /**
     * Example with bytesEnc 10000 and chunk size 244: two full blocks, each split into 16 full
     * chunks plus one of 192 bytes, gives 17 per block. The 1808 remaining bytes give 7 full
     * chunks plus one of 100 bytes, so 8. The total is 2*17+8 = 42.
     */
    public static int computeNumberOfParts(int otaChunkSize, OtaApiStatus.OtaContent otaContent) {
        int nbPartFromOtaBlock = otaContent.bytesEnc / OTA_BLOCK_SIZE;
        int nbNumberPartFromOneBlock = (4096 / otaChunkSize) + ((4096 % otaChunkSize == 0) ? 0 : 1);
        int bytesRemaining = otaContent.bytesEnc - (nbPartFromOtaBlock * OTA_BLOCK_SIZE);
        return nbPartFromOtaBlock * nbNumberPartFromOneBlock + ((bytesRemaining / otaChunkSize) + ((bytesRemaining % otaChunkSize == 0) ? 0 : 1));
    }

    /**
     * Maps 0 to 4 to the five parts in this order and returns null for any other value.
     */
    public static OtaPart getOtaPartFromFirmwarePart(int firmwarePart) {
        switch (firmwarePart) {
            case 0:
                return OtaPart.api_fw;
            case 1:
                return OtaPart.app_fw;
            case 2:
                return OtaPart.wif_fw;
            case 3:
                return OtaPart.ext_fw;
            case 4:
                return OtaPart.dct_fw;
        }
        return null;
    }

    /**
     * Inverse of getOtaPartFromFirmwarePart. A null part makes the enum switch throw
     * NullPointerException.
     */
    public static int getFirmwarePartFromOtaPart(OtaPart otaPart) {
        int firmwarePart = 0;
        switch (otaPart) {
            case api_fw:
                firmwarePart = 0;
                break;
            case app_fw:
                firmwarePart = 1;
                break;
            case wif_fw:
                firmwarePart = 2;
                break;
            case ext_fw:
                firmwarePart = 3;
                break;
            case dct_fw:
                firmwarePart = 4;
                break;
        }
        return firmwarePart;
    }

    /**
     * New keys continue from the map's current size, so chunks from successive blocks get
     * consecutive indexes starting at 0. Example with validSize 4096 and chunk size 244: 17
     * chunks. The loop appends 16 full chunks, and the last covers bytes 3904 to 4096.
     */
    private static void fillFileOtaMap(SparseArray<byte[]> fileAsByte, byte[] otaBlock, int validSize, int otaChunkSize) {
        int numberOfBinary = fileAsByte.size();
        int numberOfOtaChunk = validSize / otaChunkSize + ((validSize % otaChunkSize == 0) ? 0 : 1);

        int i = 1;
        for (; i < numberOfOtaChunk; i++, numberOfBinary++) {
            byte[] dest = Arrays.copyOfRange(otaBlock, (i - 1) * otaChunkSize, (i - 1) * otaChunkSize + otaChunkSize);
            fileAsByte.append(numberOfBinary, dest);
        }
        int mod = validSize % otaChunkSize;
        // When validSize is an exact multiple of the chunk size, mod is 0 and the last chunk ends
        // at validSize, so it is still full length.
        byte[] dest = Arrays.copyOfRange(otaBlock, (i - 1) * otaChunkSize, (mod != 0) ? (i - 1) * otaChunkSize + mod :  validSize);
        fileAsByte.append(numberOfBinary, dest);
    }
}
