// Stand-in for the MRAID native-feature listener of the AdView ad SDK that the app carries
// renamed under com.jalnotra. SpreadView only passes it on to MRAIDView, which never loads a
// creative here, so it declares no callback.
package com.jalnotra.mraid.interfaces;

public interface MRAIDNativeFeatureListener {
}
