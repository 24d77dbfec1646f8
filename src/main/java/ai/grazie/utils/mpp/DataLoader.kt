package ai.grazie.utils.mpp

/** Reads the data files of the library, such as the trigram profiles. */
interface DataLoader {
    class Path(vararg val parts: String)

    suspend fun text(path: Path): String
}
