/*
 * Used as the lambda that fills a variant's SwazzleParams. It copies the skip list, the disabled
 * flag, the log level and the five instrumentation switches. The skip list and the disabled flag
 * are derived by helper objects that receive this instance, so they can read the project, the
 * extension and the variant.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.LOG_LEVEL_PROPERTY
import io.embrace.android.gradle.swazzler.plugin.getStringProperty
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

/**
 * Fills the [SwazzleParams] of a variant from the swazzler extension. The values are providers,
 * so AGP reads them when it runs the instrumentation, after the build script has set them.
 */
internal class AsmTasksConfiguration(
    val project: Project,
    val swazzlerExtension: SwazzlerExtension,
    val variant: Variant
) : (SwazzleParams) -> Unit {

    override fun invoke(params: SwazzleParams) {
        // map turns the extension's skip-list provider into a SwazzleFilter provider through
        // AsmTasksFilterTransformer, and the result stays lazy.
        params.classSkipList.set(
            swazzlerExtension.classSkipList.map(AsmTasksFilterTransformer(this))
        )
        // project.provider defers AsmTasksSwazzleCallable until AGP reads the flag.
        params.swazzlingDisabled.set(project.provider(AsmTasksSwazzleCallable(this)))
        // An absent or unknown level gives DEFAULT.
        params.logLevel.set(
            Logger.EmbraceLogLevel.forName(project.getStringProperty(LOG_LEVEL_PROPERTY))
                ?: Logger.EmbraceLogLevel.DEFAULT
        )
        // The five switches are the extension's own properties, passed through unchanged.
        params.shouldInstrumentOnClick.set(swazzlerExtension.instrumentOnClick)
        params.shouldInstrumentOnLongClick.set(swazzlerExtension.instrumentOnLongClick)
        params.shouldInstrumentOkHttp.set(swazzlerExtension.instrumentOkHttp)
        params.shouldInstrumentWebview.set(swazzlerExtension.instrumentWebview)
        params.shouldInstrumentFirebaseMessaging.set(swazzlerExtension.instrumentFirebaseMessaging)
    }
}
