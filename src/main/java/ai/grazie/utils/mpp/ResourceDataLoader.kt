package ai.grazie.utils.mpp

/** Reads the classpath resource named by the path's parts joined by "/". */
object ResourceDataLoader : DataLoader {
    override suspend fun text(path: DataLoader.Path): String {
        val name = path.parts.joinToString("/")
        val stream = requireNotNull(javaClass.classLoader.getResourceAsStream(name)) { "No resource: $name" }
        return stream.use { it.readBytes().decodeToString() }
    }
}
