package com.dortaro.moca.drivers.nao;

import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.LocationProvider;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.reflection.ClassUtils;

import java.util.List;

/**
 * Holds the first non-empty access key found. Once it is set, later calls return it without
 * scanning places again.
 */
public class NaoUtils {
    private static String accessKey = null;

    /**
     * Get the Access Key associate to the Nao Module for the application LibContext
     * @return AccessKey or null if not found
     */
    @Nullable
    public static String getAccessKey() {
        ProximityManager proxMan = MOCA.getLibContext().getProximityManager();
        ProximityData proximityData = proxMan.getProximityData();
        return getAccessKey(proximityData);
    }

    /**
     * Forgets the cached key, so the next lookup scans the places again (a new MOCA init).
     */
    public static void clearAccessKey() {
        accessKey = null;
    }

    public static boolean isNaoAvailable() {
        return ClassUtils.existsClass("com.polestar.naosdk.api.external.NAOLocationHandle") &&
                ClassUtils.existsClass("com.dortaro.moca.drivers.nao.NaoHelperService");
    }

    /**
     * Descends through Places to find the AccessKey used to into Nao Beacons campaigns
     * @param proximityData Where to look for Places
     * @return AccessKey or null if no Places with accessKey are registered
     */
    @Nullable
    public static String getAccessKey(ProximityData proximityData) {
        String accessKey = null;

        // Before MOCA is initialized nothing is read or cached, so a later call can still find the
        // key.
        if(!MOCA.initialized()) {
            return null;
        }

        // An empty cached key counts as unset, so the places are scanned again.
        if(NaoUtils.accessKey != null && !"".equals(NaoUtils.accessKey)) {
            return NaoUtils.accessKey;
        }

        List<Place> placeList = proximityData.getPlaces();
        if(placeList != null){
            // The first place whose provider has a non-null key wins. Places without a provider
            // are skipped, and a provider with a null key only logs an error before the loop moves
            // on.
            for (Place p : placeList) {
                LocationProvider locationProvider = p.getLocationProvider();
                if (locationProvider != null) {
                    accessKey = locationProvider.getAccessKey();
                    if (accessKey == null) {
                        MLog.e("Check MOCA Place configuration. There is a place with indoor location enabled without Api key");
                    } else {
                        //Besides finding the accessKey we do some warning checks
                        if (NaoUtils.accessKey != null) { //We have a previously stored accessKey
                            // The cached key can only be empty here, because a non-empty one was
                            // returned above.
                            if(!accessKey.equals(NaoUtils.accessKey)) {
                                MLog.w("Warning: Two or more different NAO Cloud keys found");
                            }
                        }
                        MLog.i("Nao Cloud Access Key: " + accessKey);
                        NaoUtils.accessKey = accessKey;
                        break;
                    }
                }
            }
        }
        // Null when no place yields a key, including when the last provider checked had a null
        // key.
        return accessKey;
    }


}
