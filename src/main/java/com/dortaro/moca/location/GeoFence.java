/*
 * A circular fence made of a center Location and a radius.
 */
package com.dortaro.moca.location;

import android.location.Location;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCAGeoFence;

public class GeoFence implements MOCAGeoFence {

    private Location _center;
    private double _radius;

    public GeoFence(Location center, double radius) {
        _center = center;
        _radius = radius;
    }

    @Override
    public Location getCenter() {
        return _center;
    }

    @Override
    public double getRadius() {
        return _radius;
    }

    @Override
    public double distanceTo(@NonNull Location location) {
        // Signed distance to the edge in metres. With radius 100, a point 150 m from the center
        // gives 50 and one 80 m away gives -20, so a negative result means inside.
        return _center.distanceTo(location) - _radius;
    }
}
