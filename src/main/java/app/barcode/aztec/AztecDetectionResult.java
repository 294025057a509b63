/*
 * Holds one Aztec detection in final fields set once by the constructor: the sampled bit matrix,
 * the corner result points, whether the symbol is compact, and its data-block and layer counts.
 */
package app.barcode.aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

public final class AztecDetectionResult {
    public final boolean compact;
    public final int nbDatablocks;
    public final int nbLayers;
    public final BitMatrix bits;
    public final ResultPoint[] points;

    public AztecDetectionResult(BitMatrix bits, ResultPoint[] points,
                                boolean compact, int nbDatablocks, int nbLayers) {
        this.bits = bits;
        this.points = points;
        this.compact = compact;
        this.nbDatablocks = nbDatablocks;
        this.nbLayers = nbLayers;
    }
}
