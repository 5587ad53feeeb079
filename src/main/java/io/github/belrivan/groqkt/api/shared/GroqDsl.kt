/*
 * Declares an annotation that marks types used as builder-style DSL scopes.
 */
package io.github.belrivan.groqkt.api.shared

/**
 * Inside nested builder lambdas, code cannot implicitly call members of an outer receiver marked
 * with this same annotation.
 */
@DslMarker
annotation class GroqDsl
