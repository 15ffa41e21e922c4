package rus.sketchpad.helpers;

import java.util.Base64;

/**
 * Base64 text for binary values (standard alphabet, with padding, no line breaks).
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String byteArrayToBase64(byte[] data) {
        // Null data is not accepted. For example, bytes {1, 2, 3} give "AQID".
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException when the text is not valid Base64
     */
    public static byte[] base64ToByteArray(String text) {
        return Base64.getDecoder().decode(text);
    }
}
