/*
 * Turns a list of class patterns into a CLASS-kind SwazzleFilter and logs its skip list, joined
 * with commas, at debug level through the configuration's project logger.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.Transformer

internal class AsmTasksFilterTransformer(private val configuration: AsmTasksConfiguration) :
    Transformer<SwazzleFilter, List<String>> {

    override fun transform(list: List<String>): SwazzleFilter {
        val swazzleFilter = SwazzleFilter(list, SwazzleFilter.Kind.CLASS)
        configuration.project.logger.debug("ASM config classSkipList: " + swazzleFilter.skipList.joinToString(","))
        return swazzleFilter
    }
}
