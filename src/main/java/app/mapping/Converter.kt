package app.mapping

interface Converter<Compound, Entity, Model> {

    /**
     * Writes the caller-given id into the entity; toEntity takes no id.
     */
    fun toEntityWithId(model: Model, id: Long): Entity

    fun toModel(compound: Compound): Model

    fun toEntity(model: Model): Entity
}
