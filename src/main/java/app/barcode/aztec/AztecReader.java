package app.barcode.aztec;

import app.barcode.BarcodeFormat;
import app.barcode.BinaryBitmap;
import app.barcode.DecodeHintType;
import app.barcode.FormatException;
import app.barcode.NotFoundException;
import app.barcode.Reader;
import app.barcode.Result;
import app.barcode.ResultMetadataType;
import app.barcode.ResultPoint;
import app.barcode.ResultPointCallback;

import app.barcode.aztec.decoder.AztecDecoder;

import app.barcode.aztec.detector.AztecDetector;

import app.barcode.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return the decoded result
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException {

        AztecDetector detector = new AztecDetector(image.getMatrix());

        DecoderResult decoderResult;
        ResultPoint[] points;
        FormatException formatException = null;
        NotFoundException notFoundException = null;
        try {
            // The first pass runs with the flag false. Its failure is stored rather than thrown,
            // so a second pass with the flag true still runs.
            AztecDetectionResult detectorResult = detector.detect(false);
            points = detectorResult.points;
            decoderResult = new AztecDecoder().decode(detectorResult);
        } catch (NotFoundException e) {
            notFoundException = e;
            decoderResult = null;
            points = null;
        } catch (FormatException e) {
            formatException = e;
            decoderResult = null;
            points = null;
        }

        if (decoderResult == null) {
            // Second attempt with the detection flag set
            try {
                AztecDetectionResult detectorResult = detector.detect(true);
                points = detectorResult.points;
                decoderResult = new AztecDecoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // If both passes fail, the first pass's exception is rethrown. The second pass's
                // exception surfaces only when the first pass recorded none.
                if (notFoundException != null) {
                    throw notFoundException;
                }
                if (formatException != null) {
                    throw formatException;
                }
                throw e;
            }
        }

        if (hints != null) {
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                // Here points comes from whichever pass decoded, so it is not null.
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        System.currentTimeMillis();
        Result result = new Result(decoderResult.text, decoderResult.rawBytes, points,
                BarcodeFormat.AZTEC, 0);

        // Byte segments and the error-correction level are attached only when the decoder produced
        // them.
        List<byte[]> byteSegments = decoderResult.byteSegments;
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.ecLevel;
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

}
