package app.di7

import co.quateto.gap.R

/**
 * View ids of the calls page: the call row's type and views.
 */
object ViewIds {
    val callItem = R.id.callItem
    val callAvatar = R.id.callAvatar
    val callSpam = R.id.callSpam
    val callInterlocutor = R.id.callInterlocutor
    val callInterlocutorIcon = R.id.callInterlocutorIcon
    val callTitle = R.id.callTitle
    val callTime = R.id.callTime
    val callDescription = R.id.callDescription
    val participantList = R.id.participantList
    val threadLabel = R.id.threadLabel
}
