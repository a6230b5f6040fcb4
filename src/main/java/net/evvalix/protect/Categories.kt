package net.evvalix.protect

/** Catégories de signalement acceptées par l'API, dans l'ordre de la liste du formulaire. */
object Categories {
    /** Pairs (code sent to the API, French label). */
    val ALL = listOf(
        "arnaque" to "Arnaque ou fraude",
        "hameconnage" to "Faux organisme (banque, impôts, police)",
        "faux_support" to "Faux soutien technique",
        "telemarketing" to "Démarchage commercial",
        "robot" to "Appel automatisé",
        "harcelement" to "Harcèlement",
        "autre" to "Autre"
    )

    /** Libellé d'un code ; un code inconnu est rendu tel quel. */
    fun label(code: String): String = ALL.firstOrNull { it.first == code }?.second ?: code
}
