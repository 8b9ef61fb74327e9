package asia.systemx.smsbridge

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The hand-written R keeps the ids aapt gives the resources (res/values/public.xml pins them). */
class RIdsTest {
    @Test
    fun everyFieldEqualsTheAaptTable() {
        // Lines like "int string app_name 0x7f0f0028".
        val table = File("target/aapt/R.txt").readLines().map { it.split(' ') }
            .filter { it.size == 4 && it[0] == "int" }
            .associate { "${it[1]}.${it[2]}" to Integer.decode(it[3]) }
        val fields = R::class.java.declaredClasses.flatMap { c -> c.declaredFields.map { "${c.simpleName}.${it.name}" to it.getInt(null) } }
        assertTrue(fields.size > 400)
        val wrong = fields.filter { (name, id) -> table[name] != id }
        assertEquals("fields whose id differs from aapt's", emptyList<Pair<String, Int>>(), wrong)
    }
}
