/* Stand-in for the Tapsell Plus ad SDK's network error (see TapsellPlus); the plugin reads nothing of it. */
package ir.tapsell.plus.model;

public class AdNetworkError {}
