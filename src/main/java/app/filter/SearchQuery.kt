package app.filter

/**
 * A query given as plain text. It binds no arguments.
 */
class SearchQuery : QueryBindable {
    var query: String? = null

    constructor(query: String) {
        this.query = query
    }

    constructor()

    override fun toQueryString(): String? = query

    /**
     * The text has no placeholders, so nothing is bound.
     */
    override fun bind(statement: SqlStatement) {
        // do nothing
    }
}
