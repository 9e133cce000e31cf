package dorvivio.lotn.hologram;

/** Decides whether a hologram is hidden because the viewer is too close to, or inside, the mob. */
final class HologramNearViewPolicy {
    private HologramNearViewPolicy() {}

    static boolean shouldHide(
            double viewerToMobDistanceSquared,
            double minimumDistance,
            boolean cameraInsideMob,
            boolean hideWhenCameraInside
    ) {
        // A negative minimum is clamped so squaring it cannot yield a positive threshold. Squared
        // values avoid a sqrt, so a minimum of 2.0 hides below 4.0.
        double safeMinimum = Math.max(0.0, minimumDistance);
        return (hideWhenCameraInside && cameraInsideMob)
                || viewerToMobDistanceSquared < safeMinimum * safeMinimum;
    }
}
