/* Stand-in for the Tapsell SDK's inventory error (no registry here serves the SDK): a billing code with its message. */
package ir.tapsell.sdk;

public class InventoryException extends Exception {
    private final int code;

    public InventoryException(int code, String message) {
        super(message);
        this.code = code;
    }

    public InventoryException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
