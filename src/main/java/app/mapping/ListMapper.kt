/*
 * Stateless helpers that Converter's default methods delegate to: the list forms map each item
 * through the converter's single-item method, and the forms without an id pass -1.
 */
package app.mapping

object ListMapper {

    /**
     * Every entity in the result gets the same id, and an empty list never calls the converter.
     */
    fun <Model, Entity, Compound> toEntitiesWithId(
        converter: Converter<Model, Entity, Compound>,
        list: List<Model>,
        id: Long
    ): List<Entity> =
        list.map { item -> converter.toEntity(item, id) }

    fun <Model, Entity, Compound> toEntities(
        converter: Converter<Model, Entity, Compound>,
        list: List<Model>
    ): List<Entity> =
        list.map { item -> converter.toEntity(item, -1) }

    /**
     * Calls toEntity with id -1, so the converter's handling of -1 decides the result.
     */
    fun <Model, Entity, Compound> toEntity(
        converter: Converter<Model, Entity, Compound>,
        model: Model
    ): Entity =
        converter.toEntity(model, -1)

    fun <Model, Entity, Compound> toModels(
        converter: Converter<Model, Entity, Compound>,
        list: List<Compound>
    ): List<Model> =
        list.map { item -> converter.toModel(item) }
}
