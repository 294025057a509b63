package app.remote.input;

import B1.r_2;
import S.Q_2;
import S.k0_2;
import S.l0_2;

import app.core.AppState2;
import keyboard.KeyCodeTable;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContentInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.sylenix.assistant.AstRct;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.MainActivity;
import ru.sylenix.assistant.RemoteDesktopActivity;
import ru.sylenix.assistant.RemoteKeyboardService;

/**
 * One class serving many roles. `type` picks the role and what `target` holds, and each method
 * casts `target` to the type its role expects, so calling a method that belongs to another role
 * throws ClassCastException.
 */
public class InputAdapter implements C0.a_2, S.p_2, S.c, S.e_2, androidx.emoji2.text.j_2, N.a_2, com.google.gson.internal.k_2 {

    public final int type;
    public Object target;
    public InputAdapter(Object object, int i){
        type = i;
        target = object;
    }

    /**
     * it.getClass() throws NullPointerException on a null argument before anything is stored.
     */
    public InputAdapter(ContentInfo it) {
        type = 11;
        it.getClass();
        target = (ContentInfo) it;
    }

    public InputAdapter(ClipData clip, int source) {
        type = 10;
        this.target = P.a_2.d(clip, source);
    }

    /**
     * The API 30 split decides which helper holds the view.
     */
    public InputAdapter(View view) {

        type = 13;

        if (Build.VERSION.SDK_INT < 30) {
            this.target = new InputAdapter(view, 12);
        } else {
            S.v_2 impl = new S.v_2(view, 12);
            impl.h = view;
            this.target = impl;
        }
    }

    public static int buttonUp = 517;
    public static int buttonLeftDown = 513;
    public static int buttonRightDown = 514;
    public static int buttonMiddleDown = 516;
    public static boolean mouseEnabled;
    /**
     * Nothing is sent unless mouseEnabled is set and the activity's input is enabled.
     */
    public void sendMouseMove(int motion, int x, int y){

        if (mouseEnabled){
            if (((RemoteDesktopActivity) target).inputDisabled) return;

            int modifiers = getModifierState();
            AstRct.sendMouse(motion, modifiers, x, y);
        }
    }

    public void sendMouseChecked(int motion, int x, int y) {

        if (((RemoteDesktopActivity)target).inputDisabled) return;
        // Sends only when loginAttempts is exactly 1 and the mouse is not blocked. A nonzero
        // result is logged, not thrown.
        if (AppState2.loginAttempts != 1 || RemoteDesktopActivity.sessionState.mouseBlocked) return;

        int modifiers = getModifierState();
        int result = AstRct.sendMouse(motion, modifiers, x, y);

        if (result != 0) {
            AstUtils.log("E", "sendMouse error: " + result);
        }
    }
    public void sendMouseWheel2(int i, int i2, int i3) {

        int i4 = AppState2.loginAttempts;
        // With loginAttempts 0, mouseEnabled is required. With 1, the mouse must not be blocked.
        // Any other value sends unconditionally. The first argument goes where other sends put the
        // modifier bits.
        if (i4 == 0 && (!mouseEnabled || ((RemoteDesktopActivity)target).inputDisabled)) {
            return;
        }
        if (i4 == 1) {
            Point screenSize = RemoteDesktopActivity.screenSize;
            if (AppState2.loginAttempts != 1 || RemoteDesktopActivity.sessionState.mouseBlocked || ((RemoteDesktopActivity)target).inputDisabled) {
                return;
            }
        }
        AstUtils.log("TOUCH", "sendMouseWheel(522, " + i + ", " + i2 + ", " + i3 + ")");
        AstRct.sendMouse(522, i, i2, i3);
    }
    public void sendKeyEventToPc2(KeyEvent event) {

        if (((RemoteDesktopActivity)target).inputDisabled) return;
        char symbol = (char) event.getUnicodeChar();
        int action;
        AstUtils.log("D", "sendKeyEventToPc(, symbol = " + symbol + "\", event.getAction() = " + event.getAction());
        String letters = " `~1234567890-=+_)(*&^%$#@!\"\u2116/\\|[]{}<>?.,'qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM:;\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a\u044d\u0436\u0434\u043b\u043e\u0440\u043f\u0430\u0432\u044b\u0444\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e\u0451\u0401";
        // Action 1 (KeyEvent.ACTION_UP) is the key-up case.
        int isKeyUp = event.getAction() == 1 ? 1 : 0;
        int symInt = 0;
        boolean isInLetters = letters.contains(String.valueOf(symbol));
        // Only a key-down for a character in the accepted set carries a character code, uppercased
        // first if Shift is held. getBytes() uses the platform default charset, so non-ASCII
        // letters give more than one byte.
        if (isKeyUp == 0 && isInLetters) {
            if (event.isShiftPressed()) symbol = Character.toUpperCase(symbol);
            action = 1;
            symInt = AstUtils.bytesToIntLE(String.valueOf(symbol).getBytes());
        } else {
            action = 0;

        }
        int sendAction = isKeyUp != 0 ? 257 : 256;
        // Key-up sends 257 with modifier 2; key-down sends 256 with modifier 0.
        int modifier = sendAction == 257 ? 2 : 0;
        int keyCode = event.getKeyCode();
        int[][] localKeyCodePairs = KeyCodeTable.keyCodePairs;
        int hidCode = -666;
        // Only the first 33 entries of the table are searched
        for (int k = 0; k < 33; k++) {
            int[] localKeyCodePair = localKeyCodePairs[k];
            // hidCode stays -666 when the key code has no entry.
            if (localKeyCodePair[0] == keyCode) {
                hidCode = localKeyCodePair[1];
                break;
            }
        }


        // The event is dropped unless it produced a character or a table entry was found.
        if (action != 0 || hidCode > 0) {

            // With Alt or Ctrl held, the character code is cleared so only the key code goes out.
            int symInt2 = event.isAltPressed() || event.isCtrlPressed() ? 0 : symInt;
            AstUtils.log("D", "\tsend symbol \"" + symbol + "\", scanCode = " + event.getScanCode() + ", keyCode = " + event.getKeyCode());

            AstRct.sendKey(sendAction, hidCode, modifier, symInt2);
        } else {
            AstUtils.log("D", "ho symbol returned, break send");
        }
    }
    /**
     * Bit 4 is set for Shift and bit 8 for Meta or Ctrl, so Shift+Ctrl gives 12. Without a
     * keyboard service the result is 0.
     */
    public int getModifierState() {

        RemoteDesktopActivity remoteDesktopActivity = ((RemoteDesktopActivity)target);
        RemoteKeyboardService keyboard = remoteDesktopActivity.keyboardService;
        int i = 0;
        if (keyboard != null) {
            if (keyboard.shifted) i = 4;

            if (keyboard.metaPressed || keyboard.ctrlPressed) {
                i |= 8;
            }
        }
        return i;
    }
    public void sendKeyToHost(int i, boolean z, boolean capsLock, KeyEvent keyEvent) {

        RemoteDesktopActivity activity = (RemoteDesktopActivity) target;
        if (activity.inputDisabled) return;

        char symbol = (char) i;

        StringBuilder st_ = new StringBuilder()
                .append(" `~1234567890-=+_)(*&^%$#@!")
                .append("\"\u2116/\\|[]{}<>?.,'")
                .append("qwertyuiopasdfghjklzxcvbnm")
                .append("QWERTYUIOPASDFGHJKLZXCVBNM:;")
                .append("\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a\u044d\u0436\u0434\u043b\u043e\u0440\u043f\u0430\u0432\u044b\u0444\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e")
                .append("\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e")
                .append("\u0451\u0401");

        // z selects the 257 path with modifier 2 and suppresses the character code. Otherwise a
        // character from the set is sent, uppercased when capsLock is true.
        boolean isInLetters = !z && st_.toString().contains(String.valueOf(symbol));
        int hidCode = 0;

        if (isInLetters) {
            hidCode = AstUtils.bytesToIntLE(String.valueOf(capsLock ? Character.toUpperCase(symbol) : symbol).getBytes());
        }
        int type = z
                ? 257
                : 256;

        int modifier = 0;
        if (z) modifier = 2;
        int[][] LOCAL_KEY_CODE_PAIRS = KeyCodeTable.charCodePairs;
        int scanCode = -666;

        // Only the first 103 entries of the table are searched
        int s;
        for (s = 0; s < 103; s++) {
            // Either of the first two columns may match. A row with only two columns yields no
            // scan code.
            if (LOCAL_KEY_CODE_PAIRS[s][0] == i || LOCAL_KEY_CODE_PAIRS[s][1] == i) {
                scanCode = LOCAL_KEY_CODE_PAIRS[s].length > 2
                        ? LOCAL_KEY_CODE_PAIRS[s][2] : -666;
                break;
            }
        }


        // Characters without a scan code are not sent at all.
        if (scanCode <= 0) return;


        if (activity.keyboardService != null
                && (activity.keyboardService.altPressed
                || activity.keyboardService.symPressed
                || activity.keyboardService.ctrlPressed
                || activity.keyboardService.metaPressed)) {
            hidCode = 0;
        }

        // keyEvent is dereferenced only when there is no keyboard service, and a null keyEvent
        // there throws.
        if (activity.keyboardService == null && (keyEvent.isAltPressed() || keyEvent.isCtrlPressed())) {
            hidCode = 0;
        }


        AstRct.sendKey(type, scanCode, modifier, hidCode);
    }

    public void applyTheme() {

        TypedValue typedValue = new TypedValue();
        MainActivity activity = (MainActivity) target;
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(2130969668, typedValue, true);

        // The resource is applied only if the attribute resolves.
        if (theme.resolveAttribute(2130969666, typedValue, true)) {
            X.g_2.x(activity, typedValue.resourceId);
        }
        theme.resolveAttribute(2130969442, typedValue, true);
        applyThemeColor(theme, typedValue);
    }

    public void hideSoftInput() {
        View view = (View) target;
        // Does nothing when no view is held.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method"))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void onPreviewFailed() {
        // g is checked and the message sent while holding the lock on h, so g cannot change in
        // between.
        synchronized (((r_2) target).h) {
            r_2 decoderThread = (r_2) target;
            if (decoderThread.g) {
                decoderThread.c.obtainMessage(2131296990).sendToTarget();
            }
        }
    }

    @Override
    public void setExtras(Bundle bundle) {
        P.a_2.k((ContentInfo.Builder) target, bundle);
    }

    @Override
    public void i(int flags) {
        P.a_2.i((ContentInfo.Builder) target, flags);
    }

    @Override
    public void f(Uri uri) {
        P.a_2.j(((ContentInfo.Builder) target), uri);
    }

    @Override
    public S.f build() {
       return new S.f(new InputAdapter(((ContentInfo.Builder) target).build()));
    }

    @Override
    public Object h() {
        switch(type){
            case 26:
                Constructor<?> constructor = (Constructor<?>) target;
                try {
                    // Type 26 holds a no-argument constructor. The cause of an
                    // InvocationTargetException is reported, not the wrapper.
                    return constructor.newInstance(null);
                } catch (InstantiationException e) {

                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
                } catch (InvocationTargetException e) {

                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
                } catch (IllegalAccessException e) {

                    throw new AssertionError(e);
                }
            default:
                // target must be a ParameterizedType whose first argument is a Class. For example,
                // EnumSet<Foo> yields an empty set of Foo.
                Type type = (Type) target;
                if (!(type instanceof ParameterizedType)) {
                    throw new com.google.gson.k_2("Invalid EnumSet type: " + type.toString());
                }
                Type type2 = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (!(type2 instanceof Class)) {
                    throw new com.google.gson.k_2("Invalid EnumSet type: " + type.toString());
                }

                return EnumSet.noneOf((Class) type2);
        }
    }

    public T.i_2 getTabStopForRow(int i) {
        return null;
    }

    public T.i_2 getTabStop(int n) {
        return null;
    }

    public void popBackStack() {
        ((androidx.fragment.app.r_2) target).r.M();
    }

    @Override
    public l0_2 d(View windowInsets, l0_2 insets) {
        k0_2 impl = insets.a;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) target;
        // Work is done only when the insets differ from those stored. Drawing stays enabled while
        // the inset value is positive or a background is set.
        if (!Objects.equals(coordinatorLayout.n, insets)) {
            coordinatorLayout.n = insets;
            boolean dd = insets.d() > 0;
            coordinatorLayout.o = dd;
            coordinatorLayout.setWillNotDraw(!dd && coordinatorLayout.getBackground() == null);

            if (!impl.j()) {
                int childCount = coordinatorLayout.getChildCount();
                int i = 0;
                while (true){
                    if (i>=childCount) break;
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = Q_2.a;
                    if (childAt.getFitsSystemWindows() && ((F.f) childAt.getLayoutParams()).a != null && impl.j()){
                        break;
                    }
                    i++;
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public void onCancel() {
        ((androidx.fragment.app.S_2) target).a();
    }

    public void applyThemeColor(Resources.Theme theme, TypedValue typedValue) {
        // The theme is set only when the attribute resolves to a nonzero resource id.
        if (!theme.resolveAttribute(2130969349, typedValue, true) || typedValue.resourceId == 0) {
            return;
        }
        ((MainActivity) target).setTheme(typedValue.resourceId);
    }


    public InputAdapter(int i) {
        type = i;
        // Only type 14 creates a helper, chosen by API 26. Other types leave target null.
        switch (type) {
            case 14:
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 26) {
                    target = new T.k_2(this);
                } else {
                    target = new T.j_2(this);
                }
                break;
            default:
        }
    }

    public InputAdapter(TextView view) {
        type = 24;
        target = new c0.g_2(view);
    }

    public InputAdapter(EditText text) {
        type = 23;
        target = new A1.c(text);
    }

    public InputAdapter(Context context) {
        type = 18;
        // The application context is kept, so an Activity passed in is not retained.
        target = context.getApplicationContext();
    }

    public InputAdapter(Uri contentUri, ClipDescription description, Uri linkUri) {
        type = 15;
        // The API 25 split decides which holder keeps the three values.
        if (Build.VERSION.SDK_INT >= 25) {
            target = new W.g_2(contentUri, description, linkUri);
        } else {
            target = new B.c(contentUri, description, linkUri);
        }
    }

    @Override
    public String toString() {
        // Only type 11 prints its wrapped ContentInfo.
        return this.type != 11 ? super.toString() : ("ContentInfoCompat{" + ((ContentInfo) this.target) + "}");
    }

    @Override
    public int c() {
        return ((ContentInfo) target).getFlags();
    }

    @Override
    public ContentInfo e() {
        return (ContentInfo) target;
    }
    @Override
    public int g() {
        return ((ContentInfo) target).getSource();
    }

    @Override
    public ClipData a() {
        return ((ContentInfo) target).getClip();
    }

    public boolean performAction(int i, int i2, Bundle bundle) {
        return false;
    }

    @Override
    public void b(X.g_2 me) {

        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
        // At most one worker thread exists, and it exits after 15 seconds idle because core
        // threads may time out. The pool is handed to the task.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new androidx.emoji2.text.l_2(this, me, threadPoolExecutor));
    }

    // Corrects the received codewords in place using numEccSymbols error correction symbols
    public void decodeReedSolomon(int[] received, int numEccSymbols) throws j1.b_2 {
        int[] poly = received;
        j1.a_2 field = (j1.a_2) target;
        // An empty word is rejected before any copy or evaluation.
        if (received.length == 0) {
            throw new IllegalArgumentException();
        }
        int len = received.length;

        // Leading zero coefficients are dropped before the syndromes are evaluated
        if (len > 1 && received[0] == 0) {
            int j = 1;
            while (j < len && received[j] == 0) {
                j++;
            }
            // An all-zero input collapses to {0}, so every syndrome comes out 0 and nothing is
            // changed.
            if (j == len) {
                poly = new int[]{0};
            } else {
                poly = new int[len - j];
                System.arraycopy(received, j, poly, 0, len - j);
            }
        }

        int[] syndromeCoefficients = new int[numEccSymbols];
        boolean noError = true;
        // Each syndrome is poly evaluated at field.a[field.g + i] by Horner's rule, with poly[0]
        // as the highest-degree coefficient. At 0 the value is the last coefficient, and at 1 it
        // is the XOR of all coefficients. Results are stored reversed, so the last syndrome
        // becomes the leading coefficient.
        for (int i=0; i<numEccSymbols; i++){
            int i2 = field.g + i;
            int coeff = field.a[i2];
            int result;
            if (coeff == 0){
                result = poly[poly.length-1];
            } else if (coeff == 1){
                result = 0;
                for (int element : poly) {
                    result ^= element;
                }
            } else {
                result = poly[0];
                int len_ = poly.length;
                for (int j=1; j<len_; j++){
                    result = field.b(coeff, result) ^ poly[j];
                }
            }

            syndromeCoefficients[(numEccSymbols - 1) - i] = result;
            if (result != 0){
                noError = false;
            }
        }
        // When every syndrome is zero, received is left untouched.
        if (!noError) {
            A1.c syndrome = new A1.c(field, syndromeCoefficients);

            field.getClass();
            A1.c zero = field.c;
            int degree = numEccSymbols;

            if (degree < 0) {
                throw new IllegalArgumentException();
            }
            // Coefficients {1, 0, ..., 0} of length numEccSymbols + 1 give x^numEccSymbols, the
            // first dividend. For example, 4 ECC symbols give {1,0,0,0,0}.
            int[] coefficients = new int[degree + 1];
            coefficients[0] = 1;

            A1.c monomial = new A1.c(field, coefficients);

            A1.c rLastLast, rLast, tLastLast, tLast;

            // The polynomial of higher degree starts as r_{i-1}.
            if (monomial.F() >= syndrome.F()) {
                rLastLast = monomial;
                rLast = syndrome;
            } else {
                rLastLast = syndrome;
                rLast = monomial;
            }

            tLastLast = zero;
            tLast = field.d;
            // Euclidean algorithm: r_{i+1} = r_{i-1} - q_i.r_i
            while (rLast.F()>= degree / 2){

                // The loop ends once the remainder's degree drops below numEccSymbols / 2 (integer
                // division). For example, with 10 ECC symbols it stops when the degree falls below
                // 5.
                if (rLast.L()){
                    throw new j1.b_2("r_{i-1} was zero");
                }

                // The inverse of rLast's leading coefficient is computed once and reused to scale
                // every quotient term.
                int dltLeadingCoeffInv = field.a(rLast.E(rLast.F()));

                A1.c q = zero;
                A1.c r = rLastLast;
                // This inner loop divides rLastLast by rLast, building quotient q and leaving
                // remainder r.
                while (r.F()>=rLast.F() && !r.L()){

                    int degreeDiff = r.F()-rLast.F();
                    int scale = field.b(r.E(r.F()), dltLeadingCoeffInv);

                    if (degreeDiff < 0) {
                        throw new IllegalArgumentException();
                    }

                    A1.c t_ = zero;
                    if (scale!=0){
                        int[] coeff = new int[degreeDiff+1];
                        coeff[0] = scale;
                        t_ = new A1.c(field, coeff);
                    }
                    q = q.g(t_);

                    int[] coeff2 = (int[]) rLast.c;
                    j1.a_2 field2 = (j1.a_2) rLast.b;

                    if (degreeDiff < 0) {
                        throw new IllegalArgumentException();
                    }
                    A1.c t2_;
                    if (scale == 0){
                        t2_ = field2.c;
                    } else {
                        // Appending degreeDiff trailing zeros shifts rLast up by degreeDiff powers
                        // while each coefficient is scaled.
                        int[] coeff3 = new int[coeff2.length + degreeDiff];
                        for (int i=0; i<coeff2.length; i++){
                            coeff3[i] = field2.b(coeff2[i], scale);
                        }
                        t2_ = new A1.c(field2, coeff3);
                    }
                    r = r.g(t2_);

                }

                j1.a_2 qField = (j1.a_2) q.b;
                if (!qField.equals((j1.a_2) tLast.b)) {
                    throw new IllegalArgumentException(
                            "GenericGFPolys do not have same GenericGF field");
                }
                A1.c product;
                if (q.L() || tLast.L()) {
                    product = qField.c;
                } else {
                    int[] aCoefficients = (int[]) q.c;
                    int aLength = aCoefficients.length;
                    int[] bCoefficients = (int[]) tLast.c;
                    int bLength = bCoefficients.length;
                    // Schoolbook product of q and tLast, combining terms with XOR. The lengths add
                    // minus one: 3 and 2 coefficients give 4.
                    int[] product2 = new int[aLength + bLength - 1];
                    for (int m = 0; m < aLength; m++) {
                        int aCoeff = aCoefficients[m];
                        for (int n = 0; n < bLength; n++) {
                            product2[m + n] ^= qField.b(aCoeff, bCoefficients[n]);
                        }
                    }
                    product = new A1.c(qField, product2);
                }

                A1.c t = product.g(tLastLast);
                // A remainder that did not drop below rLast's degree means the division made no
                // progress, so the loop stops instead of repeating.
                if (r.F() >= rLast.F()) {
                    throw new IllegalStateException(
                            "Division algorithm failed to reduce polynomial?");
                }

                rLastLast = rLast;
                rLast = r;
                tLastLast = tLast;
                tLast = t;
            }

            int sigmaTildeAtZero = tLast.E(0);
            // The locator needs a nonzero constant term, or it cannot be normalised by its
            // inverse.
            if (sigmaTildeAtZero == 0) {
                throw new j1.b_2("sigmaTilde(0) was zero");
            }

            int inverse = field.a(sigmaTildeAtZero);
            // Both are scaled by the same inverse, so the locator's constant term becomes 1.
            A1.c[] sigma = {
                    tLast.O(inverse),
                    rLast.O(inverse) }; // omega
            // Find error locations
            A1.c errorLocator = sigma[0];
            A1.c errorEvaluator = sigma[1];
            int errorLocatorDegree = errorLocator.F();
            int[] errorPositions;
            // For degree 1 the position is read straight from the locator's coefficient, with no
            // search.
            if (errorLocatorDegree == 1) {
                errorPositions = new int[] { errorLocator.E(1)};
            } else {
                errorPositions = new int[errorLocatorDegree];
                int e = 0;
                // Every nonzero field element below field.e is tried, and the inverse of each root
                // is an error position. Fewer roots than the degree means the errors cannot be
                // located.
                for (int candidate = 1; candidate < field.e && e < errorLocatorDegree; candidate++) {
                    if (errorLocator.z(candidate) == 0) {
                        errorPositions[e] = field.a(candidate);
                        e++;
                    }
                }
                if (e != errorLocatorDegree) {
                    throw new j1.b_2("Error locator degree does not match number of roots");
                }
            }
            // Find magnitudes
            int errorPositionsLength = errorPositions.length;
            int[] errorPositionsMagnitudes = new int[errorPositionsLength];
            int i2 = 0;
            while (i2 < errorPositionsLength) {
                // i3 is the inverse of this error position. The expression on (term & 1) yields
                // term ^ 1, so 6 becomes 7 and 7 becomes 6.
                int i3 = field.a(errorPositions[i2]);
                int i5 = 1;
                int i6 = 0;
                while (i6 < errorPositionsLength) {
                    if (i2 != i6) {
                        int term = field.b(errorPositions[i6], i3);
                        i5 = field.b(i5, (term & 1) == 0 ? term | 1 : term & (-2));
                    }
                    i6++;
                }
                errorPositionsMagnitudes[i2] = field.b(errorEvaluator.z(i3), field.a(i5));
                // When field.g is nonzero, each magnitude takes an extra factor of i3.
                if (field.g != 0) {
                    errorPositionsMagnitudes[i2] = field.b(errorPositionsMagnitudes[i2], i3);
                }
                i2++;
            }
            for (i2 = 0; i2 < errorPositions.length; i2++) {
                int errorPosition = errorPositions[i2];
                if (errorPosition == 0) {
                    throw new IllegalArgumentException();
                }
                // The position counts back from the last element of received. A negative result
                // lies outside the word.
                int position = (received.length - 1) - field.b[errorPosition];

                if (position < 0) {
                    throw new j1.b_2("Bad error location");
                }

                // The correction goes into the caller's array, not the stripped copy poly.
                received[position] ^= errorPositionsMagnitudes[i2];
            }

        }
    }

}
