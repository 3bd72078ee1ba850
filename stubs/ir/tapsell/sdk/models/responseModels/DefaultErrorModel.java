/* Stand-in for the Tapsell SDK's error answer model (see ir.tapsell.sdk.InventoryApi). */
package ir.tapsell.sdk.models.responseModels;

public class DefaultErrorModel {}
