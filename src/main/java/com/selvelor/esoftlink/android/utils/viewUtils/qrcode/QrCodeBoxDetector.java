/*
 * Wraps another detector so that it sees only the centre of each camera frame, a box half the
 * frame's width and 80% of its height. The crop goes through a JPEG round trip into a bitmap,
 * which becomes a new Frame with the original rotation. The delegate's results are returned
 * unchanged, and readiness and focus calls pass straight through to it.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;

public class QrCodeBoxDetector extends Detector {

    private static final int COMPRESSION_QUALITY_PERCENT = 100;
    private static final double BOX_WIDTH_RATIO = 0.5;
    private static final double BOX_HEIGHT_RATIO = 0.8;

    private final Detector delegate;

    public QrCodeBoxDetector(Detector delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public SparseArray detect(Frame frame) {
        int frameWidth = frame.getMetadata().getWidth();
        int frameHeight = frame.getMetadata().getHeight();

        // Example: a 1280x720 frame gives a 640x576 box offset by 320 and 72, so the crop rect is
        // (320, 72, 960, 648).
        int cropWidth = (int) (frameWidth * BOX_WIDTH_RATIO);
        int cropHeight = (int) (frameHeight * BOX_HEIGHT_RATIO);
        int xCrop = Math.abs(frameWidth - cropWidth) / 2;
        int yCrop = Math.abs(frameHeight - cropHeight) / 2;

        // Treats the grayscale buffer as NV21, which YuvImage needs; the null strides mean rows
        // are taken as packed at the frame width.
        YuvImage yuvImageFocus = new YuvImage(frame.getGrayscaleImageData().array(),
                ImageFormat.NV21, frameWidth, frameHeight, null);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Only the box is encoded, at quality 100, so the decoded bitmap stays close to the source
        // pixels.
        yuvImageFocus.compressToJpeg(new Rect(xCrop, yCrop, cropWidth + xCrop, cropHeight + yCrop),
                COMPRESSION_QUALITY_PERCENT, byteArrayOutputStream);
        byte[] byteForBitmap = byteArrayOutputStream.toByteArray();

        Bitmap bitmapFocus = BitmapFactory.decodeByteArray(byteForBitmap, 0, byteForBitmap.length);
        // Carrying the source rotation over lets the delegate orient the cropped image the same
        // way as the full frame.
        Frame croppedFrame = new Frame.Builder().setBitmap(bitmapFocus)
                .setRotation(frame.getMetadata().getRotation())
                .build();

        return this.delegate.detect(croppedFrame);
    }

    @Override
    public boolean isOperational() {
        return this.delegate.isOperational();
    }

    @Override
    public boolean setFocus(final int id) {
        return this.delegate.setFocus(id);
    }
}
