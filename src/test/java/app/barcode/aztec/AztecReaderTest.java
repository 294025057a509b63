package app.barcode.aztec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

/** The project's AztecReader reads what zxing's own Aztec encoder draws. */
public class AztecReaderTest {

    /** Black modules on a white page, as a camera frame would show them. */
    private static BinaryBitmap image(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesAnAztecSymbol() throws Exception {
        BitMatrix symbol = new AztecWriter().encode("assistant:123 456 789", BarcodeFormat.AZTEC, 240, 240);

        Result result = new AztecReader().decode(image(symbol));

        assertEquals("assistant:123 456 789", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    }

    @Test(expected = NotFoundException.class)
    public void reportsNotFoundOnAnImageWithoutASymbol() throws Exception {
        new AztecReader().decode(image(new BitMatrix(240, 240)));
    }
}
