/*
 * Holds a start and end as Long values, exposed as plain JVM fields with no getters.
 */
package app.threads

class TimeRange(@JvmField val start: Long, @JvmField val end: Long)
