package asia.systemx.smsbridge

// Typography levels (sp) with nominal line-height multipliers.
enum class Type(val sp: Float, val medium: Boolean, val lineMult: Float) {
    /**
     * Line height in sp is sp times lineMult, e.g. HEADLINE_M: 28 × 1.14 ≈ 32.
     */
    HEADLINE_M(28f, true, 1.14f), HEADLINE_S(24f, true, 1.18f),
    TITLE_L(22f, true, 1.20f), TITLE_M(16f, true, 1.30f), TITLE_S(14f, true, 1.30f),
    BODY_L(16f, false, 1.40f), BODY_M(14f, false, 1.40f), BODY_S(12f, false, 1.35f),
    LABEL_L(14f, true, 1.25f), LABEL_M(12f, true, 1.25f), LABEL_S(11f, true, 1.20f),
    // Names Screens uses for the same levels.
    TITLE(22f, true, 1.20f), HEADING(16f, true, 1.30f), BODY(14f, false, 1.40f),
    CAPTION(12f, false, 1.35f), FOOTNOTE(11f, false, 1.20f)
}
