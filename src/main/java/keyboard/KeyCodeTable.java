package keyboard;

import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

/**
 * Key tables of the remote keyboard: the peer takes Windows virtual-key codes (VK_*).
 */
public final class KeyCodeTable {

    /**
     * Android key code of a hardware key or of a key of the special-keys keyboard, and its virtual
     * key. InputAdapter.sendKeyEventToPc searches the first 33 rows.
     */
    public static final int[][] keyCodePairs = {
            {KeyEvent.KEYCODE_ENTER, 0x0D},
            {KeyEvent.KEYCODE_DEL, 0x08},
            {KeyEvent.KEYCODE_FORWARD_DEL, 0x2E},
            {KeyEvent.KEYCODE_ESCAPE, 0x1B},
            {KeyEvent.KEYCODE_TAB, 0x09},
            {KeyEvent.KEYCODE_DPAD_LEFT, 0x25},
            {KeyEvent.KEYCODE_DPAD_UP, 0x26},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 0x27},
            {KeyEvent.KEYCODE_DPAD_DOWN, 0x28},
            {KeyEvent.KEYCODE_MOVE_HOME, 0x24},
            {KeyEvent.KEYCODE_MOVE_END, 0x23},
            {KeyEvent.KEYCODE_PAGE_UP, 0x21},
            {KeyEvent.KEYCODE_PAGE_DOWN, 0x22},
            {KeyEvent.KEYCODE_INSERT, 0x2D},
            {KeyEvent.KEYCODE_F1, 0x70},
            {KeyEvent.KEYCODE_F2, 0x71},
            {KeyEvent.KEYCODE_F3, 0x72},
            {KeyEvent.KEYCODE_F4, 0x73},
            {KeyEvent.KEYCODE_F5, 0x74},
            {KeyEvent.KEYCODE_F6, 0x75},
            {KeyEvent.KEYCODE_F7, 0x76},
            {KeyEvent.KEYCODE_F8, 0x77},
            {KeyEvent.KEYCODE_F9, 0x78},
            {KeyEvent.KEYCODE_F10, 0x79},
            {KeyEvent.KEYCODE_F11, 0x7A},
            {KeyEvent.KEYCODE_F12, 0x7B},
            {KeyEvent.KEYCODE_SHIFT_LEFT, 0x10},
            {KeyEvent.KEYCODE_SHIFT_RIGHT, 0x10},
            {KeyEvent.KEYCODE_CTRL_LEFT, 0x11},
            {KeyEvent.KEYCODE_CTRL_RIGHT, 0x11},
            {KeyEvent.KEYCODE_ALT_LEFT, 0x12},
            {KeyEvent.KEYCODE_ALT_RIGHT, 0x12},
            {KeyEvent.KEYCODE_META_LEFT, 0x5B},
            {KeyEvent.KEYCODE_META_RIGHT, 0x5C},
            {KeyEvent.KEYCODE_CAPS_LOCK, 0x14},
            {KeyEvent.KEYCODE_SYSRQ, 0x2C},
            {KeyEvent.KEYCODE_BREAK, 0x13},
    };

    /**
     * Code of a key of the letter, symbol and number keyboards (the character, or a negative code
     * for a non-character key), the same key's shifted character, and the virtual key of that key
     * on a US / Russian (ЙЦУКЕН) keyboard. InputAdapter.sendKeyToHost searches the first 103 rows.
     */
    public static final int[][] charCodePairs = {
            {'a', 'A', 0x41}, {'b', 'B', 0x42}, {'c', 'C', 0x43}, {'d', 'D', 0x44}, {'e', 'E', 0x45},
            {'f', 'F', 0x46}, {'g', 'G', 0x47}, {'h', 'H', 0x48}, {'i', 'I', 0x49}, {'j', 'J', 0x4A},
            {'k', 'K', 0x4B}, {'l', 'L', 0x4C}, {'m', 'M', 0x4D}, {'n', 'N', 0x4E}, {'o', 'O', 0x4F},
            {'p', 'P', 0x50}, {'q', 'Q', 0x51}, {'r', 'R', 0x52}, {'s', 'S', 0x53}, {'t', 'T', 0x54},
            {'u', 'U', 0x55}, {'v', 'V', 0x56}, {'w', 'W', 0x57}, {'x', 'X', 0x58}, {'y', 'Y', 0x59},
            {'z', 'Z', 0x5A},
            {'1', '!', 0x31}, {'2', '@', 0x32}, {'3', '#', 0x33}, {'4', '$', 0x34}, {'5', '%', 0x35},
            {'6', '^', 0x36}, {'7', '&', 0x37}, {'8', '*', 0x38}, {'9', '(', 0x39}, {'0', ')', 0x30},
            {'`', '~', 0xC0}, {'-', '_', 0xBD}, {'=', '+', 0xBB}, {'[', '{', 0xDB}, {']', '}', 0xDD},
            {'\\', '|', 0xDC}, {';', ':', 0xBA}, {'\'', '"', 0xDE}, {',', '<', 0xBC}, {'.', '>', 0xBE},
            {'/', '?', 0xBF},
            {'й', 'Й', 0x51}, {'ц', 'Ц', 0x57}, {'у', 'У', 0x45}, {'к', 'К', 0x52}, {'е', 'Е', 0x54},
            {'н', 'Н', 0x59}, {'г', 'Г', 0x55}, {'ш', 'Ш', 0x49}, {'щ', 'Щ', 0x4F}, {'з', 'З', 0x50},
            {'х', 'Х', 0xDB}, {'ъ', 'Ъ', 0xDD}, {'ф', 'Ф', 0x41}, {'ы', 'Ы', 0x53}, {'в', 'В', 0x44},
            {'а', 'А', 0x46}, {'п', 'П', 0x47}, {'р', 'Р', 0x48}, {'о', 'О', 0x4A}, {'л', 'Л', 0x4B},
            {'д', 'Д', 0x4C}, {'ж', 'Ж', 0xBA}, {'э', 'Э', 0xDE}, {'я', 'Я', 0x5A}, {'ч', 'Ч', 0x58},
            {'с', 'С', 0x43}, {'м', 'М', 0x56}, {'и', 'И', 0x42}, {'т', 'Т', 0x4E}, {'ь', 'Ь', 0x4D},
            {'б', 'Б', 0xBC}, {'ю', 'Ю', 0xBE}, {'ё', 'Ё', 0xC0},
            {' ', ' ', 0x20}, {'\n', '\n', 0x0D}, {'\t', '\t', 0x09},
            {Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_DELETE, 0x08},
            // modifier keys of the remote keyboard (RemoteKeyboardService)
            {Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT, 0x10},
            {-201, -201, 0x11},
            {-202, -202, 0x12},
            {-204, -204, 0xA5},
            {-205, -205, 0x5B},
            // number pad keyboard
            {-500, -500, 0x60}, {-501, -501, 0x61}, {-502, -502, 0x62}, {-503, -503, 0x63},
            {-504, -504, 0x64}, {-505, -505, 0x65}, {-506, -506, 0x66}, {-507, -507, 0x67},
            {-508, -508, 0x68}, {-509, -509, 0x69},
            {-510, -510, 0x6A}, {-511, -511, 0x6B}, {-512, -512, 0x6D}, {-513, -513, 0x6E},
    };
}
