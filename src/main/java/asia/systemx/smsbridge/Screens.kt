/*
 * Builds the app's screens as view trees. Each function takes a Kit plus state values and action
 * callbacks, adds child views one after another inside a Kit builder block, and wires taps
 * directly to the callbacks. What most functions draw depends only on their arguments, so a screen
 * reflects new state only when its function is called again. journal is the exception: it keeps
 * its filter, query and filtered list in local variables captured by closures, and redraws its
 * list and chips in place. tone, kindLabel and reasonLabel map raw kind or reason strings to color
 * pairs and labels, and each has a fallback for unknown input.
 */
package asia.systemx.smsbridge

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

// Screens built with the Kit; each function returns the root view of one screen.
object Screens {

    /**
     * Returns a pair of color resource ids: the strong color first and its soft background second.
     * For example, "delivered" gives sx_ok to sx_ok_soft. Any kind not listed, including
     * "skipped", falls through to sx_muted on sx_surface2.
     */
    fun tone(k: Kit, kind: String): Pair<Int, Int> = when (kind) {
        "failed" -> R.color.sx_err to R.color.sx_err_soft
        "queued" -> R.color.sx_warn to R.color.sx_warn_soft
        "delivered" -> R.color.sx_ok to R.color.sx_ok_soft
        "sent" -> R.color.sx_accent to R.color.sx_accent_soft
        "inbound" -> R.color.sx_text to R.color.sx_surface2
        else -> R.color.sx_muted to R.color.sx_surface2
    }

    /**
     * Maps a journal kind string to its label. An unrecognised kind gets the queued label, so it
     * reads the same as "queued".
     */
    fun kindLabel(k: Kit, kind: String): String = k.s(
        when (kind) {
            "queued" -> R.string.k_queued
            "sent" -> R.string.k_sent
            "delivered" -> R.string.k_delivered
            "failed" -> R.string.k_failed
            "inbound" -> R.string.k_inbound
            "skipped" -> R.string.k_skipped
            else -> R.string.k_queued
        }
    )

    // MARK: Main

    fun main(k: Kit, st: MainState, a: MainActions): View {
        // Trailing toolbar icons, in order. Journal comes before settings, and journal appears
        // only once the device is paired. Settings is present in both cases.
        val trailing = if (st.paired) listOf(
            R.drawable.ic_list to a.journal,
            R.drawable.ic_settings to a.settings,
        ) else listOf(R.drawable.ic_settings to a.settings)
        // Views are added inside this block in display order, top to bottom. The pause hero
        // therefore sits above everything else.
        return k.screen(k.s(R.string.app_name), trailing = trailing) {
            // The paused hero and the guardian promise below depend on opposite values of
            // st.paused. The screen shows exactly one of them.
            if (st.paused) {
                addView(k.statusHero(k.s(R.string.pause_h), k.s(R.string.pause_b), Tone.PAUSED))
            }

            // conversations and the send entry
            if (st.paired) {
                addView(k.sectionHead(k.s(R.string.convs)))
                // When paired with no conversations, an empty state replaces the card. The send
                // button below still appears in both cases.
                if (st.conversations.isEmpty()) {
                    addView(k.empty(R.drawable.ic_send, k.s(R.string.empty_h), k.s(R.string.empty_b), null))
                } else {
                    k.card {
                        st.conversations.forEachIndexed { i, c ->
                            addView(k.row(c.name, k.relTime(c.at), c.preview) { a.conversation(c.id) })
                            // A separator goes between rows but not after the last one. With three
                            // conversations, indexes 0 and 1 get a hairline, which gives two
                            // separators.
                            if (i < st.conversations.size - 1) addView(k.hairline())
                        }
                    }.also { addView(it) }
                }
                // The send entry depends only on pairing, not on whether any conversation exists.
                addView(k.button(k.s(R.string.action_send), Kit.Variant.PRIMARY, R.drawable.ic_send) { a.newMessage() })
            }

            if (!st.paused) addView(k.guardian(k.s(R.string.promise)))
        }
    }

    // MARK: Onboarding

    fun onboarding(k: Kit, page: Int, inbound: Boolean, next: () -> Unit, pair: () -> Unit, skip: () -> Unit): View =
        k.screen(k.s(R.string.app_name)) {
            // page is zero-based, so page 0 shows step 1 in the caption.
            addView(k.body(k.s(R.string.onb_steps, page + 1), false, Type.CAPTION))
            // Four dots for four pages, numbered 0 to 3. The current page index is passed through
            // unchanged.
            k.progressDots(4, page).let { addView(it) }
            // Pages 0 to 2 each end with a next button. Every other value, including 3 and
            // anything larger, lands on the final page, which offers pairing instead of next.
            when (page) {
                0 -> {
                    k.symbolDisc(R.drawable.ic_phone_iphone).let { addView(it) }
                    addView(k.body(k.s(R.string.onb1_title), true, Type.TITLE))
                    addView(k.body(k.s(R.string.onb1_body), false, Type.BODY))
                    addView(k.button(k.s(R.string.action_next), Kit.Variant.PRIMARY, R.drawable.ic_gesture, next))
                }
                1 -> {
                    k.symbolDisc(R.drawable.ic_lock_closed).let { addView(it) }
                    addView(k.body(k.s(R.string.onb2_title), true, Type.TITLE))
                    addView(k.body(k.s(R.string.onb2_body), false, Type.BODY))
                    k.card {
                        addView(k.body(k.s(R.string.onb2_record), false, Type.CAPTION))
                    }.also { addView(it) }
                    k.card {
                        addView(k.roleHeader(
                            k.s(R.string.perm_why),
                            k.s(R.string.perm_why_b),
                        ))
                    }.also { addView(it) }
                    addView(k.button(k.s(R.string.action_next), Kit.Variant.PRIMARY, R.drawable.ic_chat, next))
                }
                2 -> {
                    k.symbolDisc(R.drawable.ic_message_bubble).let { addView(it) }
                    addView(k.body(k.s(R.string.onb3_title), true, Type.TITLE))
                    addView(k.body(k.s(R.string.onb3_body), false, Type.BODY))
                    // The warning card appears only when inbound is false. It uses the warn soft
                    // background so it stands apart from plain cards.
                    if (!inbound) addView(k.card(bg = R.color.sx_warn_soft) {
                        addView(k.body(k.s(R.string.onb3_warn), false, Type.CAPTION))
                    })
                    addView(k.button(k.s(R.string.action_next), Kit.Variant.PRIMARY, R.drawable.ic_chat, next))
                }
                else -> {
                    k.symbolDisc(R.drawable.ic_text_format).let { addView(it) }
                    addView(k.body(k.s(R.string.onb4_title), true, Type.TITLE))
                    addView(k.body(k.s(R.string.onb4_body), false, Type.BODY))
                    // Only the last page calls pair. All earlier pages call next.
                    addView(k.button(k.s(R.string.action_pair), Kit.Variant.PRIMARY, R.drawable.ic_send, pair))
                }
            }
            // Skip is always available.
            addView(k.button(k.s(R.string.action_skip), Kit.Variant.GHOST, action = skip))
        }

    // MARK: Journal

    fun journal(k: Kit, items: List<JItem>, back: () -> Unit): View {
        // kinds and labels are index-aligned: filter index i selects kinds[i] and highlights
        // labels[i]. Index 0 is "all". Because render checks filter == 0 before comparing kinds,
        // the empty string at index 0 is never matched against an item.
        val kinds = listOf("", "queued", "sent", "delivered", "failed", "inbound", "skipped")
        val labels = listOf(
            R.string.j_all, R.string.j_queued, R.string.j_sent, R.string.j_delivered,
            R.string.j_failed, R.string.j_inbound, R.string.j_skipped,
        ).map { k.s(it) }
        // These locals are captured by the render closures and the chip and search callbacks. They
        // persist for as long as those views keep the closures alive.
        var filter = 0
        var query = ""
        var shown = items
        // Both holders are assigned inside the content block, before renderChips and render first
        // run there. Calling either function earlier would throw
        // UninitializedPropertyAccessException.
        lateinit var chipsHolder: LinearLayout
        lateinit var emptyHolder: LinearLayout

        val listView = ListView(k.ctx)
        // The adapter reads shown on every call; render() swaps it and notifies.
        val adapter = JournalAdapter({ shown }, k)
        listView.adapter = adapter

        // Applies the kind filter and the digits of the query, then refreshes the list and the empty state.
        fun render() {
            // Only digits of the query are used. "+1 (555)" becomes "1555" and matches any phone
            // containing that substring. A query with no digits, such as "abc", leaves digits
            // empty, which disables the phone filter entirely.
            val digits = query.filter { it.isDigit() }
            shown = items.filter {
                (filter == 0 || it.kind == kinds[filter]) &&
                    (digits.isEmpty() || it.phone.contains(digits))
            }
            // The list is notified before the empty state is rebuilt. Both changes reflect the
            // same new shown value.
            adapter.notifyDataSetChanged()
            emptyHolder.removeAllViews()
            // Empty states are ordered by cause. No items at all gives the journal-empty message.
            // Items that the filter or query hides give the nothing-found message. Otherwise the
            // holder is left empty.
            if (items.isEmpty()) {
                emptyHolder.addView(k.empty(
                    R.drawable.ic_list, k.s(R.string.j_empty_t), k.s(R.string.j_empty_b),
                ))
            } else if (shown.isEmpty()) {
                emptyHolder.addView(k.empty(
                    R.drawable.ic_search, k.s(R.string.j_nothing), k.s(R.string.j_nothing_b),
                ))
            }
        }

        // The chip row is rebuilt rather than updated, because the selected index is fixed when
        // chips are created.
        fun renderChips() {
            chipsHolder.removeAllViews()
            // The tap handler stores the new filter before redrawing. renderChips then shows the
            // new selection and render applies it to the list.
            chipsHolder.addView(k.chips(labels, filter) { i ->
                filter = i
                renderChips()
                render()
            })
        }

        // Inside content, chips, the search field and the empty holder are added in that order.
        // The first render runs only after both holders exist.
        return k.listScreen(
            k.s(R.string.j_title), back,
            content = {
                chipsHolder = LinearLayout(k.ctx)
                addView(chipsHolder)
                renderChips()
                addView(k.searchField(query) { q -> query = q; render() })
                emptyHolder = LinearLayout(k.ctx).apply {
                    // Vertical, so an empty state view stacks normally inside the holder.
                    orientation = LinearLayout.VERTICAL
                }
                addView(emptyHolder)
                render()
            },
            list = listView,
        )
    }

    // MARK: Settings

    fun settings(k: Kit, st: SettingsState, a: SettingsActions): View =
        k.screen(k.s(R.string.s_title), back = a.back) {
            // Sending options appear only when paired.
            if (st.paired) {
                addView(k.sectionHead(k.s(R.string.s_sending)))
                addView(k.card {
                    // Segment 0 is wait and segment 1 is fast. The callback turns the index into a
                    // boolean, so selecting fast sends true.
                    addView(k.segmented(
                        listOf(k.s(R.string.mode_wait), k.s(R.string.mode_fast)),
                        if (st.fastMode) 1 else 0,
                    ) { i -> a.mode(i == 1) })
                    // The caption matches the selected mode. Fast mode also adds a separate
                    // warning line below it.
                    val note = if (st.fastMode) k.s(R.string.mode_fast_d) else k.s(R.string.mode_wait_d)
                    addView(k.body(note, false, Type.CAPTION))
                    if (st.fastMode) addView(k.body(k.s(R.string.mode_fast_warn), false, Type.CAPTION, 8))
                })
            }

            addView(k.sectionHead(k.s(R.string.s_promises)))
            // Healthy promises show a plain card. Otherwise a repair hero lists actions.
            if (st.promisesHealthy) {
                addView(k.card {
                    addView(k.roleHeader(k.s(R.string.promise), k.s(R.string.heroPromise_b)))
                })
            } else {
                // Hero actions, in order: the optional fixFirst entry (only when non-null), then
                // details, which is always present. With fixFirst null the hero has a single
                // action.
                val over = mutableListOf<Pair<String, () -> Unit>>()
                st.fixFirst?.let { f -> over += f.label to { a.fix(f.fix) } }
                over += k.s(R.string.prom_details) to { a.promiseDetails() }
                addView(k.statusHero(k.s(R.string.prom_calls), k.s(R.string.prom_b), Tone.REPAIR, over))
            }

            addView(k.sectionHead(k.s(R.string.s_device)))
            k.card {
                val rows = mutableListOf<View>()
                // A live permission shows the live badge with a change action that sends "app". A
                // missing one has no badge and sends its own fix key, here "allow_calls".
                rows += k.row(
                    primary = k.s(R.string.perm_calls), badge = if (st.callsLive) k.s(R.string.live) else null,
                    cta = if (st.callsLive) k.s(R.string.change) else k.s(R.string.fix),
                ) { a.fix(if (st.callsLive) "app" else "allow_calls") }
                // The console row exists only when consoleLabel is non-null. The label is used as
                // the row's badge.
                st.consoleLabel?.let { label ->
                    rows += k.row(
                        primary = k.s(R.string.perm_console), badge = label,
                        cta = k.s(R.string.change),
                    ) { a.fix("console") }
                }
                rows += k.row(
                    primary = k.s(R.string.perm_battery), badge = if (st.batteryLive) k.s(R.string.live) else null,
                    cta = if (st.batteryLive) k.s(R.string.change) else k.s(R.string.fix),
                ) { a.fix(if (st.batteryLive) "app" else "battery") }
                // The repair row never shows a badge. Only its action text and fix key depend on
                // repairLive.
                rows += k.row(
                    primary = k.s(R.string.perm_repair),
                    cta = if (st.repairLive) k.s(R.string.change) else k.s(R.string.fix_first),
                ) { a.fix(if (st.repairLive) "app" else "repair") }
                // Rows are collected first so that separators can go between them. The number of
                // rows varies with the optional console row.
                rows.forEachIndexed { i, r ->
                    addView(r)
                    if (i < rows.size - 1) addView(k.hairline())
                }
            }.also { addView(it) }

            addView(k.sectionHead(k.s(R.string.s_info)))
            k.card {
                val rows = mutableListOf<View>()
                rows += k.row(
                    primary = k.s(R.string.d_browse_links),
                    onTap = a.browseLinks,
                )
                // The toggle sends the opposite of the diagnostics value this screen was built
                // with. The value shown and the value sent are both taken from the same st.
                rows += k.row(
                    primary = k.s(R.string.d_allow_diagnostics),
                    value = if (st.diagnostics) k.s(R.string.on) else k.s(R.string.off),
                    onTap = { a.diagnostics(!st.diagnostics) },
                )
                rows += k.row(primary = k.s(R.string.s_privacy), onTap = a.privacy)
                // Unpair is offered only when paired, and it is always the last row of the info
                // card.
                if (st.paired) rows += k.row(
                    primary = k.s(R.string.s_unpair), onTap = a.unpair,
                )
                rows.forEachIndexed { i, r -> addView(r); if (i < rows.size - 1) addView(k.hairline()) }
            }.also { addView(it) }
        }

    // MARK: Diagnostics

    fun diag(k: Kit, st: DiagState, a: DiagActions): View =
        k.screen(k.s(R.string.d_title), back = a.back) {
            // Titles must stay in the same order as the DiagState.Tab entries. The selected index
            // comes from ordinal and taps map back through entries[i].
            val titles = listOf(
                k.s(R.string.d_tab_crashes), k.s(R.string.d_tab_errors),
                k.s(R.string.d_tab_repairs), k.s(R.string.d_tab_quality),
            )
            // The tab bar is added before the gates below. Signed-out, loading and error states
            // therefore still show the tabs.
            addView(k.segmented(titles, st.tab.ordinal) { i ->
                a.tab(DiagState.Tab.entries[i])
            })
            // Gates are checked in order: signed out, then loading, then error. Each one returns
            // from the screen block early, so at most one of them shows and no tab content follows
            // it.
            if (!st.signedIn) {
                addView(k.statusHero(k.s(R.string.d_signin), k.s(R.string.d_signin_b), Tone.IDLE, listOf(k.s(R.string.d_signin_go) to { a.signIn() })))
                return@screen
            }
            if (st.loading) {
                addView(k.skeletonList())
                return@screen
            }
            if (st.error) {
                addView(k.statusHero(k.s(R.string.d_unreachable), k.s(R.string.d_unreachable_b), Tone.REPAIR, listOf(k.s(R.string.d_retry) to { a.retry() })))
                return@screen
            }
            // Only the selected tab's content is built.
            when (st.tab) {
                DiagState.Tab.CRASHES -> {
                    k.card {
                        // The crash total and its unit caption are followed by the insight line,
                        // which is added only when crashInsight is non-null.
                        addView(k.statNumber(st.crashTotal))
                        addView(k.body(k.s(R.string.d_crash_unit, st.days), false, Type.CAPTION))
                        st.crashInsight?.let { addView(k.body(it, false, Type.CAPTION)) }
                    }.also { addView(it) }

                    addView(k.sectionHead(k.s(R.string.cl_causes)))
                    // An empty cluster list shows a plain sentence instead of a card.
                    if (st.crashClusters.isEmpty()) {
                        addView(k.body(k.s(R.string.no_crashes), false, Type.BODY))
                    } else {
                        k.card {
                            st.crashClusters.forEachIndexed { i, g ->
                                addView(k.row(
                                    lead = {
                                        addView(k.icon(if (g.isAnr) R.drawable.ic_warning else R.drawable.ic_exclamation, R.color.sx_accent, 14))
                                        addView(k.body(g.versionCode?.toString() ?: "—", false, Type.FOOTNOTE))
                                    },
                                    primary = reasonLabel(k, g.reason),
                                    value = k.s(R.string.sessions, g.sessions),
                                    secondary = k.s(R.string.occurrences, g.count),
                                ) { a.openCrash(g) })
                                if (i < st.crashClusters.size - 1) addView(k.hairline())
                            }
                        }.also { addView(it) }
                    }

                    // Crash issues are rendered the same way as the clusters above, under the same
                    // heading and with the same empty text.
                    addView(k.sectionHead(k.s(R.string.cl_causes)))
                    if (st.crashIssues.isEmpty()) {
                        addView(k.body(k.s(R.string.no_crashes), false, Type.BODY))
                    } else {
                        k.card {
                            st.crashIssues.forEachIndexed { i, g ->
                                addView(k.row(
                                    lead = {
                                        addView(k.icon(if (g.isAnr) R.drawable.ic_warning else R.drawable.ic_exclamation, R.color.sx_accent, 14))
                                        addView(k.body(g.versionCode?.toString() ?: "—", false, Type.FOOTNOTE))
                                    },
                                    primary = reasonLabel(k, g.reason),
                                    value = k.s(R.string.sessions, g.sessions),
                                    secondary = k.s(R.string.occurrences, g.count),
                                ) { a.openCrash(g) })
                                if (i < st.crashIssues.size - 1) addView(k.hairline())
                            }
                        }.also { addView(it) }
                    }
                }
                DiagState.Tab.ERRORS -> {
                    // The error total card is shown only when errTotal is above zero. A total of
                    // zero skips straight to the causes.
                    if (st.errTotal > 0) {
                        k.card {
                            addView(k.statNumber(st.errTotal))
                            addView(k.body(k.s(R.string.d_err_unit, st.days), false, Type.CAPTION))
                        }.also { addView(it) }
                    }

                    addView(k.sectionHead(k.s(R.string.e_causes)))
                    if (st.errorIssues.isEmpty()) {
                        addView(k.body(k.s(R.string.no_errors), false, Type.BODY))
                    } else {
                        k.card {
                            st.errorIssues.forEachIndexed { i, issue ->
                                addView(k.row(
                                    lead = {
                                        addView(k.body((issue.versionCode ?: -1).toString(), false, Type.FOOTNOTE))
                                    },
                                    primary = issue.title,
                                    value = k.s(R.string.sessions, issue.sessions),
                                    secondary = k.s(R.string.occurrences, issue.count),
                                ) { a.openError(issue) })
                                if (i < st.errorIssues.size - 1) addView(k.hairline())
                            }
                        }.also { addView(it) }
                    }
                }
                DiagState.Tab.REPAIRS -> {
                    // The repair hero appears only when days is above zero. The repair_none_b body
                    // text is used only when repairCount is 0, and the panic action is offered
                    // either way.
                    if (st.days > 0) {
                        k.statusHero(st.repairHero, if (st.repairCount > 0) "" else k.s(R.string.repair_none_b), Tone.REPAIR, listOf(k.s(R.string.repair_panic_cta) to { a.panic() }))
                            .also { addView(it) }
                    }

                    addView(k.sectionHead(k.s(R.string.cl_causes)))
                    // Each group row shows its kind as the title, plus occurrence and issue
                    // counts. Tapping a row opens that group.
                    if (st.repairGroups.isEmpty()) {
                        addView(k.body(k.s(R.string.no_repairs), false, Type.BODY))
                    } else {
                        k.card {
                            st.repairGroups.forEachIndexed { i, g ->
                                addView(k.row(
                                    lead = { addView(k.dot(Tone.REPAIR)) },
                                    primary = g.kind, value = k.s(R.string.occurrences, g.occurrences),
                                    secondary = k.s(R.string.issues_n, g.issues),
                                ) { a.openRepair(g) })
                                if (i < st.repairGroups.size - 1) addView(k.hairline())
                            }
                        }.also { addView(it) }
                    }
                }
                DiagState.Tab.QUALITY -> {
                    // Crash-free rate and restarts always show. Disk, memory, battery and network
                    // each add a row only when their value is non-null.
                    k.card {
                        addView(k.roleHeader(
                            k.s(R.string.q_crashfree, st.crashFree),
                            k.s(R.string.q_restarts, st.restarts),
                        ))
                        st.disk?.let { addView(k.roleHeader(k.s(R.string.q_disk), it)) }
                        st.memory?.let { addView(k.roleHeader(k.s(R.string.q_memory), it)) }
                        st.battery?.let { addView(k.roleHeader(k.s(R.string.q_battery), it)) }
                        st.net?.let { addView(k.roleHeader(k.s(R.string.q_network), it)) }
                    }.also { addView(it) }
                }
            }
        }

    /**
     * Maps a diagnostic reason code to its label. Any code not listed gets the generic other
     * label.
     */
    fun reasonLabel(k: Kit, r: String): String = k.s(
        when (r) {
            "anr" -> R.string.d_r_anr
            "crash" -> R.string.d_r_crash
            "low_memory" -> R.string.d_r_memory
            "battery" -> R.string.d_r_battery
            "timeout" -> R.string.d_r_timeout
            "excessive_resources" -> R.string.d_r_resources
            else -> R.string.d_r_other
        }
    )

    // MARK: Must update

    fun mustUpdate(k: Kit, min: String, downloading: Boolean, a: () -> Unit): View =
        k.screen(k.s(R.string.app_name)) {
            // While downloading, the button reads as updating and its tap does nothing. a runs
            // only when downloading was false at the time the screen was built.
            addView(k.statusHero(k.s(R.string.u_h), k.s(R.string.u_b, min), Tone.IDLE, listOf(
                (if (downloading) k.s(R.string.updating) else k.s(R.string.u_cta)) to { if (!downloading) a() }
            )))
        }

    // MARK: Permissions

    fun permissions(k: Kit, st: PermState, a: PermActions): View =
        k.screen(k.s(R.string.p_title), back = a.back) {
            k.card {
                // Rows are stored as deferred builders so the optional notification row can be
                // included before separators are placed. The loop below runs each builder and adds
                // hairlines between them.
                val rows = mutableListOf<() -> Unit>()
                // calls
                rows.add {
                    // Telecom READY gives a healthy dot, the enabled text, the done action and the
                    // "app" key. Any other status gives a repair dot and the "allow_calls" key.
                    addView(k.row(
                        lead = { addView(k.dot(if (st.telecom == Status.READY) Tone.HEALTHY else Tone.REPAIR)); addView(k.icon(R.drawable.ic_sms_failed, R.color.sx_text, 26)) },
                        primary = k.s(R.string.p_calls_t),
                        secondary = if (st.telecom == Status.READY) k.s(R.string.enabled) else k.s(R.string.p_off),
                        cta = if (st.telecom == Status.READY) k.s(R.string.p_done) else k.s(R.string.p_call_cta),
                    ) { a.fix(if (st.telecom == Status.READY) "app" else "allow_calls") })
                }
                // call log
                rows.add {
                    addView(k.row(
                        lead = { addView(k.icon(R.drawable.ic_sms_failed, R.color.sx_text, 26)) },
                        primary = k.s(R.string.p_log_t), secondary = if (st.callLog) k.s(R.string.enabled) else k.s(R.string.p_off),
                        cta = if (st.callLog) k.s(R.string.done) else k.s(R.string.p_allow),
                    ) { a.callLog() })
                }
                // call-through prompt
                rows.add {
                    addView(k.row(
                        lead = { addView(k.icon(R.drawable.ic_overlay, R.color.sx_muted, 26)) },
                        primary = k.s(R.string.p_overlay_t), secondary = if (st.overlay) k.s(R.string.enabled) else k.s(R.string.p_off),
                        cta = if (st.overlay) k.s(R.string.done) else k.s(R.string.p_allow),
                    ) { a.overlay() })
                }
                // inbound and its repair
                rows.add {
                    // The dot is healthy only when inbound is on and defaultSms is READY. The
                    // subtitle has three cases: inbound off shows the optional text regardless of
                    // defaultSms; inbound on shows ok or off depending on defaultSms.
                    addView(k.row(
                        lead = { addView(k.dot(if (st.inbound && st.defaultSms == Status.READY) Tone.HEALTHY else Tone.REPAIR)); addView(k.icon(R.drawable.ic_chat, R.color.sx_text, 26)) },
                        primary = k.s(R.string.p_inbound_t),
                        secondary = if (!st.inbound) k.s(R.string.p_optional_b) else if (st.defaultSms == Status.READY) k.s(R.string.p_default_ok) else k.s(R.string.p_default_off),
                        cta = if (st.inbound && st.defaultSms == Status.READY) k.s(R.string.p_done) else k.s(R.string.p_fix),
                    ) { a.repair() })
                }
                // notifications
                if (st.notif != Status.READY_OPT) {
                    rows.add {
                        addView(k.row(
                            lead = { addView(k.dot(if (st.notif == Status.READY) Tone.HEALTHY else Tone.REPAIR)); addView(k.icon(R.drawable.ic_bell_badge, R.color.sx_text, 26)) },
                            primary = k.s(R.string.p_notif_t),
                            secondary = if (st.notif == Status.READY) k.s(R.string.enabled) else k.s(R.string.p_off),
                            cta = if (st.notif == Status.READY) k.s(R.string.p_done) else k.s(R.string.p_notif_cta),
                        ) { a.fix(if (st.notif == Status.READY) "app" else "notif") })
                    }
                }
                rows.forEachIndexed { i, r -> r(); if (i < rows.size - 1) addView(k.hairline()) }
            }.also { addView(it) }

            // The sensitive section is built only when sensitiveLabel is non-null.
            st.sensitiveLabel?.let { label ->
                addView(k.sectionHead(k.s(R.string.p_sensitive)))
                // Status "ready" shows view and "on" shows remove. Any other value, including
                // null, shows ask. Every case taps through to the same sms action.
                val cta = when (st.sensitiveStatus) {
                    "ready" -> k.s(R.string.p_view)
                    "on" -> k.s(R.string.p_remove)
                    else -> k.s(R.string.p_ask)
                }
                addView(k.card {
                    addView(k.row(
                        primary = label,
                        cta = cta,
                    ) { a.sms() })
                })
            }

            // Each not-in-list entry becomes its own footnote line. The section is skipped when
            // the list is empty.
            if (st.notInList.isNotEmpty()) {
                addView(k.section(k.s(R.string.p_not_in_list)) {
                    st.notInList.forEach { text -> addView(k.body(k.plain(text), false, Type.FOOTNOTE)) }
                })
            }
        }

    // MARK: Privacy

    fun privacy(k: Kit, inbound: Boolean, filterOn: Boolean, toggle: (Boolean) -> Unit, back: () -> Unit): View =
        k.screen(k.s(R.string.pr_title), back = back) {
            k.body(k.s(R.string.pr_body), false, Type.BODY).also { addView(it) }
            // The two actions call toggle with true and false respectively. The last argument is
            // the negation of filterOn.
            k.check(true, k.s(R.string.pr_filter_t), k.s(R.string.pr_filter_b),
                listOf(k.s(R.string.pr_filter_on) to { toggle(true) }, k.s(R.string.pr_filter_off) to { toggle(false) }), !filterOn).also { addView(it) }
            // The platform caption is added only when inbound is enabled.
            if (inbound) {
                k.body(k.s(R.string.pr_platform), false, Type.CAPTION).also { addView(it) }
            }
            k.body(k.s(R.string.pr_version), false, Type.CAPTION).also { addView(it) }
        }

    // MARK: Call assistance

    fun assist(k: Kit, st: AssistState, a: AssistActions): View =
        k.screen(k.s(R.string.as_title), back = a.back) {
            addView(k.body(k.s(R.string.as_lead), false, Type.BODY_L, 8))
            // The add-on warning uses the warn soft card and is shown only when addon is false.
            if (!st.addon) addView(k.card(bg = R.color.sx_warn_soft) { addView(k.body(k.s(R.string.as_addon), false, top = 0)) })

            // Without voice, only the unavailable hero is shown, and none of the three checks
            // below are built.
            if (!st.voice) {
                addView(k.statusHero(k.s(R.string.as_unavailable), k.s(R.string.as_no_voice), Tone.IDLE))
            } else {
                // call log
                k.check(st.callLog, k.s(R.string.as_log_t), k.s(R.string.as_log_why) + "\n\n" + k.s(R.string.as_log_not),
                    listOf(k.s(if (st.callLog) R.string.as_off else R.string.as_allow) to a.callLog), true).also { addView(it) }
                // overlay
                if (st.overlaySupported) {
                    k.check(st.overlay, k.s(R.string.as_overlay_t), k.s(R.string.as_overlay_why) + "\n\n" + k.s(R.string.as_overlay_not),
                        listOf(k.s(if (st.overlay) R.string.as_off else R.string.as_allow) to a.overlay), true).also { addView(it) }
                } else {
                    // An unsupported overlay still gets a check, but with an empty action list and
                    // its own explanation text.
                    k.check(false, k.s(R.string.as_overlay_t), k.s(R.string.as_overlay_none), emptyList()).also { addView(it) }
                }
                // call-through
                k.check(st.dial, k.s(R.string.as_dial_t), k.s(R.string.as_dial_why) + "\n\n" + k.s(R.string.as_dial_not),
                    listOf(k.s(if (st.dial) R.string.as_off else R.string.as_on) to { a.dial(!st.dial) }), true).also { addView(it) }
                // refusal
                addView(k.body(k.s(R.string.as_refuse), size = Type.BODY_S, top = 16))
            }
        }

    // MARK: Call result

    fun callResult(k: Kit, name: String, phone: String, redial: () -> Unit, save: (Boolean, String) -> Unit, skip: () -> Unit): View {
        // note is assigned inside the card block during screen building, before any tap can read
        // it from the save action.
        lateinit var note: EditText
        return k.screen(k.s(R.string.call_t), back = skip) {
            addView(k.statusHero(k.s(R.string.call_outcome), name, Tone.IDLE))
            addView(k.body(phone, false, Type.CAPTION))
            addView(k.card {
                addView(k.body(k.s(R.string.call_log_h), false, Type.HEADING))
                addView(k.body(k.s(R.string.call_log_b), false, Type.BODY))
                note = EditText(k.ctx).apply {
                    hint = k.s(R.string.call_date)
                    setSingleLine()
                }
                addView(note)
                // Save always passes true together with the note text exactly as typed, without
                // trimming.
                addView(k.button(k.s(R.string.call_log_save), action = { save(true, note.text.toString()) }))
                // The no button, the skip button and back all call skip, so they end the flow the
                // same way.
                addView(k.button(k.s(R.string.call_log_no), Kit.Variant.TERTIARY, action = skip))
            })
            addView(k.button(k.s(R.string.call_redial), Kit.Variant.SECONDARY, R.drawable.ic_arrow_right, action = redial))
            addView(k.button(k.s(R.string.skip), Kit.Variant.TERTIARY, action = skip))
        }
    }

    // MARK: Connect

    fun pair(k: Kit, scan: () -> Unit, submit: (String) -> Unit, back: (() -> Unit)?): View {
        // code is assigned during screen building. The connect action reads its text only when
        // tapped.
        lateinit var code: EditText
        return k.screen(k.s(R.string.pair_title), back = back) {
            k.symbolDisc(R.drawable.ic_qrcode_viewfinder).also { addView(it) }
            k.body(k.s(R.string.pair_body), false, Type.BODY).also { addView(it) }
            k.button(k.s(R.string.pair_scan), Kit.Variant.PRIMARY, R.drawable.ic_qrcode_viewfinder, scan).also { addView(it) }
            code = EditText(k.ctx).apply {
                hint = k.s(R.string.pair_code_ph)
                setSingleLine()
            }
            addView(code)
            // The typed code is passed to submit untrimmed. An empty field submits an empty
            // string.
            k.button(k.s(R.string.connect), Kit.Variant.SECONDARY, action = { submit(code.text.toString()) }).also { addView(it) }
            k.body(k.s(R.string.pair_say), false, Type.CAPTION).also { addView(it) }
            k.body(k.s(R.string.pair_unavail), false, Type.CAPTION).also { addView(it) }
        }
    }

    // MARK: Link console

    fun link(k: Kit, st: LinkState, a: LinkActions): View =
        k.screen(k.s(R.string.l_title), back = a.back) {
            k.body(k.s(R.string.l_body), false, Type.BODY).also { addView(it) }
            addView(k.card {
                // Disconnect and remote are always listed, in that order. Local is appended after
                // them only when repairAvailable is true.
                val tiles = mutableListOf<() -> Unit>(
                    { addView(k.row(k.s(R.string.l_off_t), onTap = a.disconnect)) },
                    { addView(k.row(k.s(R.string.l_remote_t), onTap = a.remote)) },
                )
                if (st.repairAvailable) tiles.add { addView(k.row(k.s(R.string.l_local_t), onTap = a.local)) }
                // Builders run in list order, so the rows appear in that order inside the card,
                // with no separators between them.
                tiles.forEach { it() }
            })
            k.button(k.s(R.string.l_keep_this), Kit.Variant.PRIMARY, action = a.close).also { addView(it) }
        }
}
