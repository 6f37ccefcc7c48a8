package expo.modules.idchip

/** Access protocol that admitted the session. */
enum class AccessProtocol(val wire: String) {
    BAC("Bac"),
    /**
     * These PACE variants match the JMRTD mapping types GM, IM and CAM.
     */
    PACE_GM("PaceGm"),
    PACE_IM("PaceIm"),
    PACE_CAM("PaceCam"),
}
