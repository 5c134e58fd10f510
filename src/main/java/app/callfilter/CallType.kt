/*
 * Call type choices shown to the user, each holding a string resource id for its title.
 */
package app.callfilter

import app.di7.StringIds

enum class CallType(val titleRes: Int) {
    ALL(StringIds.callTypeAll),
    WORKED(StringIds.callTypeWorked),
    MISSED(StringIds.callTypeMissed),
    OUTGOING(StringIds.callTypeOutgoing)
}
