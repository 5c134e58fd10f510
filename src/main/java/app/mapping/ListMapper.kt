package app.mapping

object ListMapper {

    /**
     * Every resulting entity gets the same id, as in all items of one owner.
     */
    fun <Compound, Entity, Model> toEntitiesWithId(
        converter: Converter<Compound, Entity, Model>,
        list: List<Model>,
        id: Long
    ): List<Entity> =
        list.map { item -> converter.toEntityWithId(item, id) }

    fun <Compound, Entity, Model> toEntities(
        converter: Converter<Compound, Entity, Model>,
        list: List<Model>
    ): List<Entity> =
        list.map { item -> converter.toEntity(item) }

    /**
     * Calls toEntityWithId with -1 instead of converter.toEntity, so the converter's handling of
     * -1 decides the result.
     */
    fun <Compound, Entity, Model> toEntity(
        converter: Converter<Compound, Entity, Model>,
        model: Model
    ): Entity =
        converter.toEntityWithId(model, -1)

    fun <Compound, Entity, Model> toModels(
        converter: Converter<Compound, Entity, Model>,
        list: List<Compound>
    ): List<Model> =
        list.map { item -> converter.toModel(item) }
}
