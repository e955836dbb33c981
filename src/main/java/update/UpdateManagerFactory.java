/*
 * Each call returns a new UpdateManager; all managers share the static published info.
 */
package update;

import android.content.Context;

public class UpdateManagerFactory {

    public static UpdateManager create(Context context) {
        return new UpdateManager();
    }
}
