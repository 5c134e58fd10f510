package app.mapping

interface Converter<Model, Entity, Compound> {

    /**
     * Writes the caller-given id into the entity; toEntity without an id passes -1.
     */
    fun toEntity(model: Model, id: Long): Entity

    fun toModel(compound: Compound): Model

    fun toEntity(model: Model): Entity = ListMapper.toEntity(this, model)

    fun toEntities(list: List<Model>, id: Long = -1): List<Entity> = ListMapper.toEntitiesWithId(this, list, id)

    fun toModels(list: List<Compound>): List<Model> = ListMapper.toModels(this, list)
}
