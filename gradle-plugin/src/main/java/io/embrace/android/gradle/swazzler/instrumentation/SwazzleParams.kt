/*
 * Declares the per-variant inputs of the instrumentation. Every one is marked @Input, so it takes
 * part in AGP's check of whether the variant's classes must be transformed again.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * The parameters AGP hands [SwazzleAsmClassVisitorFactory], filled by [AsmTasksConfiguration]
 * from the swazzler extension.
 */
interface SwazzleParams : InstrumentationParameters {

    /**
     * Classes whose fully qualified name matches are left alone.
     */
    @get:Input
    val classSkipList: Property<SwazzleFilter>

    /**
     * True when swazzling is disabled for the variant.
     */
    @get:Input
    val swazzlingDisabled: Property<Boolean>

    /**
     * At DEBUG the visitors log what they do and the instrumented bytecode is printed.
     */
    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    /**
     * AsmTasksConfiguration copies this from the matching extension property, as it does with the
     * four switches below. None of them has a default here, so each must be set before AGP reads
     * it.
     */
    @get:Input
    val shouldInstrumentOnClick: Property<Boolean>

    @get:Input
    val shouldInstrumentOnLongClick: Property<Boolean>

    @get:Input
    val shouldInstrumentOkHttp: Property<Boolean>

    @get:Input
    val shouldInstrumentWebview: Property<Boolean>

    @get:Input
    val shouldInstrumentFirebaseMessaging: Property<Boolean>
}
