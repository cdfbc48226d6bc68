// Stand-in for an unidentified outside singleton (minified e.c.a.a.a.a_2) that ZongziApplication.onCreate
// calls once as a_2.a.a(): a plain no-op with only that member.
package e.c.a.a.a

class a_2 {
    fun a() = Unit

    companion object {
        @JvmField
        val a = a_2()
    }
}
