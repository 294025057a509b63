package app.remote.input;

import B1.m_2;
import B1.y_2;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;

/**
 * kind 0 forwards each callback to the CallbackDispatchers in the BarcodeView's list j. kind 1
 * acts on an m_2 owner. Any other kind refreshes a ViewfinderView in onCameraOpened.
 */
public final class CallbackDispatcher {


    public final int kind;
    public final Object owner;

    public CallbackDispatcher(Object obj, int i){
        this.kind = i;
        this.owner = obj;
    }


    public final void onSuccess() {
        int kindLocal = this.kind;
        Object ownerLocal = this.owner;

        switch (kindLocal) {
            case 0: {
                ArrayList listeners = ((BarcodeView) ownerLocal).j;
                // The size is read once. Listeners added during dispatch are skipped this round,
                // and removing one during dispatch can throw IndexOutOfBoundsException.
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    ((CallbackDispatcher) listeners.get(i)).onSuccess();
                }
                return;
            }
            case 1: {
                m_2 captureManager = (m_2) ownerLocal;
                // The activity is finished only when k is set.
                if (captureManager.k) {
                    Log.d("m", "Camera closed; finishing activity");
                    captureManager.a.finish();
                }
                return;
            }
            default:
                return;
        }
    }

    public final void onFailure(Exception exc) {

        switch (kind) {
            case 0: {
                ArrayList listeners = ((BarcodeView) owner).j;
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    ((CallbackDispatcher) listeners.get(i)).onFailure(exc);
                }
                return;
            }
            case 1: {
                m_2 scanSession = (m_2) owner;
                // Failure shows a fixed string resource, and the exception itself is not used.
                scanSession.b(scanSession.a.getString(2131821192));
                return;
            }
            default:
                return;
        }
    }

    public final void onCameraOpened() {
        switch (kind) {
            case 0: {
                ArrayList listeners = ((BarcodeView) owner).j;
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    ((CallbackDispatcher) listeners.get(i)).onCameraOpened();
                }
                return;
            }
            case 1:
                return;
            default:

                ViewfinderView viewfinderView = (ViewfinderView) owner;
                if (viewfinderView.i != null) {
                    Rect ecRect = viewfinderView.i.getFramingRect();
                    y_2 ecPoint = viewfinderView.i.getPreviewSize();
                    // The framing rect and preview size are stored only as a pair, so a partial
                    // pair is never kept. invalidate() runs either way.
                    if (ecRect != null && ecPoint != null) {
                        viewfinderView.j = ecRect;
                        viewfinderView.k = ecPoint;
                    }
                }

                viewfinderView.invalidate();

        }
    }

    private void onCameraClosed() {
    }
    private void onCameraError(Exception e) {
    }
    private void onResume() {
    }
    private void onPause() {
    }
    private void onStop() {
    }
    private void onDestroy() {
    }
    private void onRelease() {
    }
    public final void onSizeChanged() {
        // Only kind 0 forwards; every other kind ignores the call.
        switch (kind){
            case 0: {
                ArrayList listeners = ((BarcodeView) owner).j;
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    ((CallbackDispatcher) listeners.get(i)).onSizeChanged();
                }
                return;
            }

            default:

        }
    }
    public final void onFinished() {
        // Only kind 0 forwards; every other kind ignores the call.
        switch (kind){
            case 0: {
                ArrayList listeners = ((BarcodeView) owner).j;
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    ((CallbackDispatcher) listeners.get(i)).onFinished();
                }
                return;
            }
            default:

        }
    }


}
