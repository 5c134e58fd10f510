package app.callfilter

/**
 * Maps a call attribute to its lowercase name.
 */
internal class FlagNameFormatter private constructor() :
    Function1<CallAttribute, CharSequence> {
    /**
     * For example, ACCOSTS_ONLY becomes "accosts_only"; used as the joinToString transform.
     */
    override fun invoke(it: CallAttribute): CharSequence {
        return it.name.lowercase()
    }

    companion object {
        val instance = FlagNameFormatter()
    }
}
