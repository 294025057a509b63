/*
 * Forwards remote-desktop mouse and key input and also carries several unrelated helper roles:
 * theming, hiding the soft keyboard, content-info building and wrapping, Gson object construction,
 * an accessibility provider and Reed-Solomon decoding. The int type picks the role, and target
 * holds the object that role works on. Most methods just cast target to the class they need, so a
 * caller must pair each method with an instance built for that role, or a ClassCastException
 * follows. The send methods read shared static state (mouseEnabled, AppState.navigationMode,
 * RemoteDesktopActivity.screenState) together with the activity's inputDisabled flag, then hand
 * codes to AstRct.
 */
package app.remote.input;

import ru.sylenix.assistant.AppState;
import keyboard.KeyCodeTable;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContentInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;

import ru.sylenix.assistant.AstRct;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.MainActivity;
import ru.sylenix.assistant.RemoteDesktopActivity;
import ru.sylenix.assistant.RemoteKeyboardService;

public class InputAdapter implements ObjectConstructor<Object> {

    /**
     * Role selector. The constructors here set 10, 11, 12, 13, 14, 15 or 18, or whatever the
     * caller passes, but only construct() and toString() branch on it.
     */
    public final int type;
    /**
     * Holds the role object that each method casts to its own expected class. It is public and
     * non-final, so it can be replaced after construction.
     */
    public Object target;
    /**
     * Sets the role directly. For example, type 26 with a Constructor, or a Type for EnumSet
     * construction. The View constructor uses type 12 with a View.
     */
    public InputAdapter(Object object, int i){
        type = i;
        target = object;
    }

    /**
     * Type 11 wraps an existing ContentInfo. Calling getClass() dereferences the argument, so a
     * null fails here with NullPointerException rather than in a later accessor.
     */
    public InputAdapter(ContentInfo it) {
        type = 11;
        it.getClass();
        target = it;
    }

    /**
     * Type 10 holds a fresh ContentInfo.Builder, which setExtras, setFlags, setLinkUri and build
     * then fill in and finish.
     */
    public InputAdapter(ClipData clip, int source) {
        type = 10;
        this.target = new ContentInfo.Builder(clip, source);
    }

    /**
     * Type 13. Below API 30, target is a nested type 12 adapter holding the view; from API 30 on,
     * it is the view's WindowInsetsController.
     */
    public InputAdapter(View view) {

        type = 13;

        if (Build.VERSION.SDK_INT < 30) {
            this.target = new InputAdapter(view, 12);
        } else {
            this.target = view.getWindowInsetsController();
        }
    }

    public static int buttonRightUp = 517;
    public static int buttonLeftDown = 513;
    public static int buttonLeftUp = 514;
    public static int buttonRightDown = 516;
    /**
     * Static, so it is shared by every instance. It gates sendMouseMove and the navigationMode 0
     * case of sendMouseWheel.
     */
    public static boolean mouseEnabled;
    /**
     * Requires target to be a RemoteDesktopActivity. It checks only mouseEnabled and
     * inputDisabled, not navigationMode or mouseBlocked, and it discards the AstRct result.
     */
    public void sendMouseMove(int motion, int x, int y){

        if (mouseEnabled){
            if (((RemoteDesktopActivity) target).inputDisabled) return;

            int modifiers = getModifierState();
            AstRct.sendMouse(motion, modifiers, x, y);
        }
    }

    /**
     * Unlike sendMouseMove, this path ignores mouseEnabled.
     */
    public void sendMouseChecked(int motion, int x, int y) {

        if (((RemoteDesktopActivity)target).inputDisabled) return;
        // Sends only when navigationMode is exactly 1 and the mouse is not blocked. A nonzero
        // result is logged, not thrown.
        if (AppState.navigationMode != 1 || RemoteDesktopActivity.screenState.mouseBlocked) return;

        int modifiers = getModifierState();
        int result = AstRct.sendMouse(motion, modifiers, x, y);

        if (result != 0) {
            AstUtils.log("E", "sendMouse error: " + result);
        }
    }
    public void sendMouseWheel(int wheel, int x, int y) {

        int mode = AppState.navigationMode;
        // With navigationMode 0, mouseEnabled is required. With 1, the mouse must not be blocked.
        // Any other value sends unconditionally. The first argument goes where other sends put the
        // modifier bits.
        if (mode == 0 && (!mouseEnabled || ((RemoteDesktopActivity)target).inputDisabled)) {
            return;
        }
        if (mode == 1) {
            if (AppState.navigationMode != 1 || RemoteDesktopActivity.screenState.mouseBlocked || ((RemoteDesktopActivity)target).inputDisabled) {
                return;
            }
        }
        AstUtils.log("TOUCH", "sendMouseWheel(522, " + wheel + ", " + x + ", " + y + ")");
        // 522 is passed as the motion code for every wheel event.
        AstRct.sendMouse(522, wheel, x, y);
    }
    /**
     * Builds two codes from the event and sends them: a packed character (symInt) from the fixed
     * character set, and a HID code taken from KeyCodeTable.keyCodePairs.
     */
    public void sendKeyEventToPc(KeyEvent event) {

        if (((RemoteDesktopActivity)target).inputDisabled) return;
        // getUnicodeChar returns 0 for keys with no character, and that char is not in the set, so
        // such keys can only be sent through the table.
        char symbol = (char) event.getUnicodeChar();
        int action;
        AstUtils.log("D", "sendKeyEventToPc(, symbol = " + symbol + "\", event.getAction() = " + event.getAction());
        String letters = " `~1234567890-=+_)(*&^%$#@!\"\u2116/\\|[]{}<>?.,'qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM:;\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a\u044d\u0436\u0434\u043b\u043e\u0440\u043f\u0430\u0432\u044b\u0444\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e\u0451\u0401";
        // Only ACTION_UP counts as a release. ACTION_DOWN and ACTION_MULTIPLE are both treated as
        // presses.
        int isKeyUp = event.getAction() == KeyEvent.ACTION_UP ? 1 : 0;
        int symInt = 0;
        boolean isInLetters = letters.contains(String.valueOf(symbol));
        if (isKeyUp == 0 && isInLetters) {
            if (event.isShiftPressed()) symbol = Character.toUpperCase(symbol);
            action = 1;
            // Packs the bytes that getBytes gives in the default charset, which is UTF-8 on
            // Android. An ASCII letter contributes one byte and a Cyrillic letter two.
            symInt = AstUtils.bytesToIntLE(String.valueOf(symbol).getBytes());
        } else {
            action = 0;

        }
        // A release is sent as 257 with modifier 2, and a press as 256 with modifier 0.
        int sendAction = isKeyUp != 0 ? 257 : 256;
        int modifier = sendAction == 257 ? 2 : 0;
        int keyCode = event.getKeyCode();
        int[][] localKeyCodePairs = KeyCodeTable.keyCodePairs;
        // -666 marks "not found". Because it is negative, the hidCode > 0 test below treats it as
        // missing.
        int hidCode = -666;
        // Only the first 33 entries of the table are searched
        for (int k = 0; k < 33; k++) {
            // The first matching row wins. The table must have at least 33 rows, or this throws
            // ArrayIndexOutOfBoundsException.
            int[] localKeyCodePair = localKeyCodePairs[k];
            if (localKeyCodePair[0] == keyCode) {
                hidCode = localKeyCodePair[1];
                break;
            }
        }


        // Example: a press of a set character whose keyCode is absent from those rows still sends,
        // with hidCode -666. A release whose keyCode is unmapped is dropped.
        if (action != 0 || hidCode > 0) {

            // While Alt or Ctrl is held, the character is zeroed, so only the HID code and
            // modifier reach the host.
            int symInt2 = event.isAltPressed() || event.isCtrlPressed() ? 0 : symInt;
            AstUtils.log("D", "\tsend symbol \"" + symbol + "\", scanCode = " + event.getScanCode() + ", keyCode = " + event.getKeyCode());

            AstRct.sendKey(sendAction, hidCode, modifier, symInt2);
        } else {
            AstUtils.log("D", "ho symbol returned, break send");
        }
    }
    /**
     * Adds 4 for shift and 8 for meta or ctrl; with shift and ctrl held the result is 12. It
     * returns 0 when no keyboard service is attached.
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
    /**
     * Here code is a character code, not a KeyEvent key code. It is matched against charCodePairs,
     * and the packed character travels in the variable named hidCode.
     */
    public void sendKeyToHost(int code, boolean up, boolean capsLock, KeyEvent keyEvent) {

        RemoteDesktopActivity activity = (RemoteDesktopActivity) target;
        if (activity.inputDisabled) return;

        char symbol = (char) code;

        StringBuilder letters = new StringBuilder()
                .append(" `~1234567890-=+_)(*&^%$#@!")
                .append("\"\u2116/\\|[]{}<>?.,'")
                .append("qwertyuiopasdfghjklzxcvbnm")
                .append("QWERTYUIOPASDFGHJKLZXCVBNM:;")
                .append("\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a\u044d\u0436\u0434\u043b\u043e\u0440\u043f\u0430\u0432\u044b\u0444\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e")
                .append("\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e")
                .append("\u0451\u0401");

        // up selects the 257 path with modifier 2 and suppresses the character code. Otherwise a
        // character from the set is sent, uppercased when capsLock is true.
        boolean isInLetters = !up && letters.toString().contains(String.valueOf(symbol));
        int hidCode = 0;

        if (isInLetters) {
            // capsLock uppercases only characters from the set. Example: 'q' becomes 'Q' before
            // packing.
            hidCode = AstUtils.bytesToIntLE(String.valueOf(capsLock ? Character.toUpperCase(symbol) : symbol).getBytes());
        }
        int sendAction = up
                ? 257
                : 256;

        int modifier = 0;
        if (up) modifier = 2;
        int[][] pairs = KeyCodeTable.charCodePairs;
        int scanCode = -666;

        // Only the first 103 entries of the table are searched
        int s;
        // A row matches on either of its first two columns, and its third column is the scan code.
        // Rows with fewer than three entries give -666. At least 103 rows must exist.
        for (s = 0; s < 103; s++) {
            if (pairs[s][0] == code || pairs[s][1] == code) {
                scanCode = pairs[s].length > 2
                        ? pairs[s][2] : -666;
                break;
            }
        }


        // Any code without a positive scan code is dropped, including characters from the set.
        if (scanCode <= 0) return;


        // When a keyboard service exists, its held modifier flags decide whether the character is
        // cleared. Otherwise the event's own state is used, so keyEvent must be non-null when
        // keyboardService is null.
        if (activity.keyboardService != null
                && (activity.keyboardService.altPressed
                || activity.keyboardService.symPressed
                || activity.keyboardService.ctrlPressed
                || activity.keyboardService.metaPressed)) {
            hidCode = 0;
        }

        if (activity.keyboardService == null && (keyEvent.isAltPressed() || keyEvent.isCtrlPressed())) {
            hidCode = 0;
        }


        // The only modifier sent is 2 on release. The bits from getModifierState are not included
        // on this path.
        AstRct.sendKey(sendAction, scanCode, modifier, hidCode);
    }

    /**
     * Requires target to be a MainActivity. The style found through the second attribute is
     * applied onto the current theme with force=true, so it overrides values already set.
     * applyThemeColor then re-resolves into the same TypedValue and may replace the whole theme.
     */
    public void applyTheme() {

        TypedValue typedValue = new TypedValue();
        MainActivity activity = (MainActivity) target;
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(2130969668, typedValue, true);

        if (theme.resolveAttribute(2130969666, typedValue, true)) {
            activity.getTheme().applyStyle(typedValue.resourceId, true);
        }
        theme.resolveAttribute(2130969442, typedValue, true);
        applyThemeColor(theme, typedValue);
    }

    /**
     * Requires target to be a View. A null target does nothing, and flag 0 requests an
     * unconditional hide.
     */
    public void hideSoftInput() {
        View view = (View) target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * This method and the next three only work on type 10, where target is a ContentInfo.Builder.
     */
    public void setExtras(Bundle bundle) {
        ((ContentInfo.Builder) target).setExtras(bundle);
    }

    public void setFlags(int flags) {
        ((ContentInfo.Builder) target).setFlags(flags);
    }

    public void setLinkUri(Uri uri) {
        ((ContentInfo.Builder) target).setLinkUri(uri);
    }

    public ContentInfo build() {
       return ((ContentInfo.Builder) target).build();
    }

    /**
     * Type 26 calls a no-argument Constructor; a null argument array is accepted for a constructor
     * with no parameters. An instantiation failure becomes a RuntimeException. An exception thrown
     * by the constructor becomes the cause of a RuntimeException, and an access failure becomes an
     * AssertionError.
     */
    @Override
    public Object construct() {
        switch(type){
            case 26:
                Constructor<?> constructor = (Constructor<?>) target;
                try {
                    return constructor.newInstance(null);
                } catch (InstantiationException e) {

                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
                } catch (InvocationTargetException e) {

                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
                } catch (IllegalAccessException e) {

                    throw new AssertionError(e);
                }
            // Every other type lands here and needs target to be a parameterized Type. Example:
            // EnumSet<Color> gives EnumSet.noneOf(Color.class), an empty set. A raw EnumSet, or
            // one whose argument is a type variable, throws JsonIOException.
            default:
                Type type = (Type) target;
                if (!(type instanceof ParameterizedType)) {
                    throw new JsonIOException("Invalid EnumSet type: " + type.toString());
                }
                Type type2 = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (!(type2 instanceof Class)) {
                    throw new JsonIOException("Invalid EnumSet type: " + type.toString());
                }

                return EnumSet.noneOf((Class) type2);
        }
    }

    /**
     * Always returns null, so the type 14 provider reports no node for any id.
     */
    public AccessibilityNodeInfo getTabStopForRow(int i) {
        return null;
    }

    public AccessibilityNodeInfo getTabStop(int n) {
        return null;
    }

    /**
     * Requires target to be an android.app.FragmentManager.
     */
    public void popBackStack() {
        ((FragmentManager) target).popBackStack();
    }

    public void applyThemeColor(Resources.Theme theme, TypedValue typedValue) {
        // Does nothing when the attribute is absent or resolves to resource id 0. Otherwise it
        // replaces the activity's theme outright.
        if (!theme.resolveAttribute(2130969349, typedValue, true) || typedValue.resourceId == 0) {
            return;
        }
        ((MainActivity) target).setTheme(typedValue.resourceId);
    }


    /**
     * Roles other than 14 get a null target here.
     */
    public InputAdapter(int i) {
        type = i;
        // Only type 14 creates a helper, the platform provider. Other types leave target null.
        switch (type) {
            case 14:
                target = new NodeProvider(this);
                break;
            default:
        }
    }

    public InputAdapter(Context context) {
        type = 18;
        // Stores the application context, so an Activity passed in is not kept alive by this
        // holder.
        target = context.getApplicationContext();
    }

    /**
     * Type 15. On API levels below 25, any later use of target meets null.
     */
    public InputAdapter(Uri contentUri, ClipDescription description, Uri linkUri) {
        type = 15;
        // The platform holder exists from API 25; below that target stays null.
        if (Build.VERSION.SDK_INT >= 25) {
            target = new app.input.InputContentInfoWrapper(contentUri, description, linkUri);
        }
    }

    @Override
    public String toString() {
        // Only type 11 prints the wrapped ContentInfo; every other role uses Object's default
        // form.
        return this.type != 11 ? super.toString() : ("ContentInfoCompat{" + ((ContentInfo) this.target) + "}");
    }

    /**
     * This method and the next three accessors only work on type 11, where target is a
     * ContentInfo.
     */
    public int getFlags() {
        return ((ContentInfo) target).getFlags();
    }

    public ContentInfo getWrapped() {
        return (ContentInfo) target;
    }
    public int getSource() {
        return ((ContentInfo) target).getSource();
    }

    public ClipData getClip() {
        return ((ContentInfo) target).getClip();
    }

    /**
     * Always returns false, so the provider reports every accessibility action as not handled.
     */
    public boolean performAction(int i, int i2, Bundle bundle) {
        return false;
    }

    // Corrects the received codewords in place using numEccSymbols error correction symbols
    public void decodeReedSolomon(int[] received, int numEccSymbols) throws ReedSolomonException {
        // Requires target to be the GenericGF field. A new decoder is built on each call, and a
        // ReedSolomonException passes to the caller when the errors cannot be corrected.
        new ReedSolomonDecoder((GenericGF) target).decode(received, numEccSymbols);
    }

    /** The platform provider of the type 14 role: each query goes to the InputAdapter. */
    static final class NodeProvider extends AccessibilityNodeProvider {
        /**
         * The adapter whose methods answer every query. Its target is this provider, which forms a
         * two-way link.
         */
        final InputAdapter compat;

        NodeProvider(InputAdapter compat) {
            this.compat = compat;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            return compat.getTabStopForRow(virtualViewId);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            return compat.getTabStop(focus);
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return compat.performAction(virtualViewId, action, arguments);
        }
    }
}
