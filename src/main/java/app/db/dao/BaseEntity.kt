package app.db.dao

/**
 * An entity whose rows [BaseDao] tells apart by id.
 */
interface BaseEntity {
    val id: Long
}
