/*
 * Maps each Joda DateTime to an integer call count for monthly call figures.
 */
package co.quateto.analytics.model

import org.joda.time.DateTime

class MonthlyCalls(val data: Map<DateTime, Int>)
