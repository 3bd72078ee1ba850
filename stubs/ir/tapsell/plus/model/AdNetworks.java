/* Stand-in for the Tapsell Plus ad SDK's network list (see TapsellPlus); the plugin reads nothing of it. */
package ir.tapsell.plus.model;

public class AdNetworks {}
