/*
 * Fixed choices for how long cached data is kept, from one hour up to forever.
 */
package app.retention

enum class RetentionPeriod {
    ONE_HOUR,
    ONE_DAY,
    ONE_WEEK,
    FOREVER,
}
