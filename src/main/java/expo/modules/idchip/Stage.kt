package expo.modules.idchip

/**
 * Ordered chip-read stages. [wire] is the stage's lowercase external name.
 */
internal enum class Stage(val wire: String) {
    /**
     * Declaration order is the read order, so DG2 comes last.
     */
    CARD_ACCESS("cardAccess"),
    ACCESS("access"),
    DG1("dg1"),
    SOD("sod"),
    DG11("dg11"),
    DG14("dg14"),
    DG15("dg15"),
    AA("aa"),
    DG2("dg2"),
}
