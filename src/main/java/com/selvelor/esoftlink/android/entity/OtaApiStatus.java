/*
 * Carries the outcome of a firmware-update API call as a status code, an error body and a success
 * body. The success body lists firmware parts, each with a download URL, sizes, hashes and a local
 * file path. All fields are public and set directly by callers, and the only behaviour is toString
 * output for logging.
 */
package com.selvelor.esoftlink.android.entity;

import com.selvelor.esoftlink.android.entity.base.Code;

import java.util.List;

public class OtaApiStatus {
    /**
     * Names the firmware parts that an OtaContent entry can refer to.
     */
    public static enum OtaPart {
        api_fw,  app_fw, ext_fw, wif_fw, dct_fw
    }

    public Code apiStatusCode;
    public Error errorBody;
    public Ota successBody;


    public static class Error {
        /**
         * Defaults to -1 rather than 0 until a code is assigned.
         */
        public int code = -1;
        public String status;

        @Override
        public String toString() {
            return "Error{" +
                    "code=" + code +
                    ", status='" + status + '\'' +
                    '}';
        }
    }

    public static class OtaContent {
        public OtaPart part;
        public String url;
        /**
         * bytes pairs with hash, and bytesEnc pairs with hashEnc. Both sizes are ints, so they
         * cannot exceed Integer.MAX_VALUE.
         */
        public int bytes;
        public int bytesEnc;
        public String hash;
        public String hashEnc;
        // Local full Path (on phone/tablet) to downloaded firmware
        public String localPath;

        @Override
        public String toString() {
            return "OtaContent{" +
                    "part=" + part +
                    ", url='" + url + '\'' +
                    ", bytes=" + bytes +
                    ", bytesEnc=" + bytesEnc +
                    ", hash='" + hash + '\'' +
                    ", hashEnc='" + hashEnc + '\'' +
                    ", localPath='" + localPath + '\'' +
                    '}';
        }
    }

    public static class Ota {
        public int version;
        public List<OtaContent> contents;

        @Override
        public String toString() {
            return "Ota{" +
                    "version=" + version +
                    ", contents=" + contents +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "OtaApiStatus{" +
                "apiStatusCode=" + apiStatusCode +
                ", errorBody=" + errorBody +
                ", successBody=" + successBody +
                '}';
    }
}
