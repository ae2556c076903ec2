package com.jalrivia.kotlin.common

/**
 * Joins two values into a Pair, and a Pair with a third value into a Triple,
 * so that `a join b join c` gives Triple(a, b, c).
 */
infix fun <A, B> A.join(that: B): Pair<A, B> = Pair(this, that)

/**
 * A Pair receiver picks this overload over the generic one, so the second join in `a join b join
 * c` flattens the result into a Triple.
 */
infix fun <A, B, C> Pair<A, B>.join(that: C): Triple<A, B, C> = Triple(first, second, that)
