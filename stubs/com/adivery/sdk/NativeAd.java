/* Stand-in for the Adivery ad SDK's native ad base type (see Adivery). */
package com.adivery.sdk;

public abstract class NativeAd {}
