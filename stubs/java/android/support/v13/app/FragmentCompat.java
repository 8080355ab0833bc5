// Stand-in for support-v13's android.support.v13.app.FragmentCompat (support-v13 is not served):
// only the permission-result callback interface that LocationPermissionFragment implements.
package android.support.v13.app;

import android.support.annotation.NonNull;

/**
 * Stand-in holding {@link OnRequestPermissionsResultCallback}.
 */
public class FragmentCompat {

    /**
     * Receives the result of a runtime permission request.
     */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
