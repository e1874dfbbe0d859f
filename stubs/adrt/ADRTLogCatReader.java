// Stand-in for the AIDE IDE's adrt log bridge, which is not served: only the member this app calls; it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ideName) {
    }
}
