/*
 * Builds the main screen by appending views to the given layout in a fixed top-to-bottom order: an
 * optional update card, optional org chips, then either the revoked-org recovery actions or the
 * status hero followed, once paired, by the dashboard. Nested with-scopes make an unqualified name
 * resolve against actions first and state second. Chip callbacks map a tapped index back into a
 * list, so chip labels are built in the same order as those lists.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

/** Main screen UI construction. */
internal class MainScreenContent(
    private val state: MainState,
    private val kit: Kit,
    private val actions: MainActions,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        with(state) {
        with(actions) {
            // Update banner (only when available).
            if (state.update != null) {
                screen.addView(kit.card(4, R.color.sx_accent_soft, MainUpdateCard(kit, state, actions)))
            }
            // Org switcher (only when there is more than one org).
            if (orgs.size > 1) {
                // One label per org in list order, so OrgChipSelectAction can use the chip index
                // directly on orgs; revoked orgs get the org_off wording.
                val items = orgs.map { if (it.revoked) kit.s(R.string.org_off, it.name) else it.name }
                // If no org matches current, indexOfFirst gives -1 and the first chip is shown as
                // selected.
                val sel = orgs.indexOfFirst { it.id == current }.coerceAtLeast(0)
                screen.addView(kit.chips(items, sel, OrgChipSelectAction(actions, state)))
            }

            // Revoked org: show only the recovery actions.
            if (revoked.isNotEmpty()) {
                // A non-empty revoked text becomes the hero message and replaces the whole status
                // and dashboard below.
                screen.addView(kit.statusHero(kit.s(R.string.revoked_t), revoked, Tone.ERR))
                screen.addView(kit.body(kit.s(R.string.revoked_b), pb = 12))
                screen.addView(kit.primary(kit.s(R.string.revoked_repair), 16, pair))
                screen.addView(kit.secondary(kit.s(R.string.revoked_remove), 12, removeOrg))
            } else {
            // State hero
            val (title, msg, tone) = when {
                // Branches are checked in order and the first match wins: a paired device with
                // permission, a pausedLabel and online true shows the paused hero, not the
                // connected one.
                !paired -> Triple(
                    kit.s(R.string.st_unpaired),
                    kit.s(R.string.m_unpaired_b),
                    Tone.IDLE
                )
                !permOk -> Triple(
                    kit.s(R.string.st_noperm),
                    kit.s(R.string.m_noperm_b),
                    Tone.ERR
                )
                pausedLabel != null -> Triple(
                    kit.s(R.string.st_paused),
                    pausedLabel + "\n" + kit.s(R.string.m_paused_b),
                    Tone.WARN
                )
                online -> Triple(
                    kit.s(R.string.st_connected),
                    kit.s(R.string.m_connected_b) + "\n" +
                        kit.s(R.string.m_last, lastSeen),
                    Tone.OK
                )
                else -> Triple(
                    kit.s(R.string.st_offline),
                    kit.s(R.string.m_offline_b) + "\n" +
                        kit.s(R.string.m_last, lastSeen),
                    Tone.ERR
                )
            }
            screen.addView(kit.statusHero(title, msg, tone))

            // An unpaired device gets only the pair button; stats, pause and SIM controls are
            // built only once paired.
            if (!paired) {
                screen.addView(kit.primary(kit.s(R.string.m_pair_btn), 16, pair))
            } else {
                // Setup card while setup is incomplete
                if (setupDone < setupTotal) {
                    // Shown while setup is unfinished, for example setupDone 2 of setupTotal 3,
                    // and gone once the two are equal.
                    screen.addView(kit.card(bg = R.color.sx_warn_soft) {
                        MainSetupCard(kit, state, actions).invoke(this)
                    })
                }

                // Today stats KPIs
                screen.addView(kit.section(kit.s(R.string.m_today)))
                screen.addView(kit.stats(listOf(
                    kit.s(R.string.m_sent) to sent,
                    kit.s(R.string.m_delivered) to delivered,
                    kit.s(R.string.m_inbound) to inbound
                )))

                // The pending line appears only for a positive count.
                if (pending > 0) {
                    screen.addView(kit.infoLine(R.drawable.ic_update, kit.s(R.string.m_pending, pending), 8))
                }

                screen.addView(kit.card {
                    MainWeekCard(kit, state).invoke(this)
                })

                // Pause
                if (pausedLabel != null) {
                    // When paused, Resume is the primary button; otherwise Pause is shown as
                    // secondary.
                    screen.addView(kit.primary(kit.s(R.string.m_resume), 16, resume))
                } else {
                    screen.addView(kit.secondary(kit.s(R.string.m_pause), 16, pause))
                }

                // SIM selector (only with more than one SIM) — tabs
                if (sims.size > 1) {
                    screen.addView(kit.section(kit.s(R.string.m_sim)))
                    val labels = mutableListOf<String>()
                    labels.add(kit.s(R.string.m_sim_auto))
                    sims.forEach {
                        // simCfg is looked up by slot: its second value marks the SIM paused, and
                        // its first is shown as a limit when above zero, with paused taking
                        // precedence.
                        val cfg = simCfg[it.slot]
                        val badge = when {
                            cfg != null && cfg.second -> " · ${kit.s(R.string.m_sim_paused)}"
                            (cfg?.first ?: 0) > 0 -> " · ${kit.s(R.string.m_sim_limit, cfg!!.first)}"
                            else -> ""
                        }
                        // Slots are shown one-based, so slot 0 becomes SIM 1.
                        labels.add("SIM ${it.slot + 1} · ${it.label}$badge")
                    }
                    // Chip 0 is the Auto entry, hence the +1; a simSlot matching no SIM gives -1 +
                    // 1 = 0 and selects Auto.
                    val selIdx = sims.indexOfFirst { it.slot == simSlot } + 1
                    screen.addView(kit.chips(labels, selIdx.coerceAtLeast(0), SimChipSelectAction(actions, state)))
                }

                screen.addView(kit.infoLine(R.drawable.ic_battery, kit.s(R.string.m_battery, battery), 16))
                screen.addView(kit.infoLine(R.drawable.ic_send, kit.s(R.string.m_pace, intervalS, dailyLimit), 8))

                screen.addView(kit.secondary(kit.s(R.string.m_test), 16, test))
            }
            }
        }
        }
    }
}
