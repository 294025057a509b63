/*
 * Decodes an Aztec symbol from a binarized image with the ZXing detector and decoder. decode
 * builds one Detector over the image's black matrix and tries detection plus decoding with the
 * flag false. If that fails, it retries with the flag true, which the ZXing detector treats as a
 * mirrored symbol. If both attempts fail, the first attempt's exception is rethrown. Found corner
 * points go to an optional result-point callback from the hints. They are then wrapped into a
 * Result together with the text, raw bytes and any byte segments or error-correction level.
 */
package app.barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;

import com.google.zxing.aztec.detector.Detector;

import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {

    /**
     * The reader keeps no fields, so there is nothing to clear between images.
     */
    @Override
    public void reset() {
        // do nothing
    }

    /** Locates and decodes an Aztec code in an image, without hints. */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return the decoded result
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException {

        // getBlackMatrix can itself throw NotFoundException before any attempt starts; the same
        // detector serves both attempts.
        Detector detector = new Detector(image.getBlackMatrix());

        DecoderResult decoderResult;
        ResultPoint[] points;
        // These keep the first attempt's failure so that it, and not the retry's, is what the
        // caller sees.
        FormatException formatException = null;
        NotFoundException notFoundException = null;
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            notFoundException = e;
            decoderResult = null;
            points = null;
        } catch (FormatException e) {
            formatException = e;
            decoderResult = null;
            points = null;
        }

        // decoderResult is null here only when the first attempt threw.
        if (decoderResult == null) {
            // Second attempt with the detection flag set
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // Precedence is the first attempt's NotFoundException, then its FormatException,
                // and only otherwise the retry's own exception.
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
            // The hint value must be a ResultPointCallback, or the cast throws ClassCastException.
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                // points is set here, because reaching this line needs one successful attempt.
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        // The last argument is the timestamp, given as 0 rather than the current time.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
                BarcodeFormat.AZTEC, 0);

        // Metadata is attached only when the decoder produced it, so absent keys mean "not
        // available".
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

}
