package net.drabevik.turravpn

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** The hand-written R must give every resource that res/ holds the id aapt2 linked it under. */
class ResourceIdsTest {
    @Test
    fun handWrittenIdsMatchTheLinkedResources() {
        val generated = File("target/android/r/net/drabevik/turravpn/R.java").readText()
        val fromAapt = sortedMapOf<String, Int>()
        var type = ""
        Regex("""class (\w+) \{|public static final int (\w+)=(0x[0-9a-f]+);""").findAll(generated).forEach { m ->
            if (m.groupValues[1].isNotEmpty()) type = m.groupValues[1]
            else fromAapt["$type.${m.groupValues[2]}"] = java.lang.Long.decode(m.groupValues[3]).toInt()
        }
        var matched = 0
        R::class.java.declaredClasses.forEach { c ->
            c.declaredFields.forEach { f ->
                fromAapt["${c.simpleName}.${f.name}"]?.let { assertEquals("${c.simpleName}.${f.name}", it, f.getInt(null)); matched++ }
            }
        }
        // Every resource of res/ (public.xml pins 25) is in the hand-written R.
        assertEquals(25, matched)
    }
}
