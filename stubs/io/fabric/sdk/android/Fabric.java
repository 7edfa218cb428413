// Stand-in for the Fabric crash-reporting SDK, which no registry here serves.
// It only lets the app start its kits; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
