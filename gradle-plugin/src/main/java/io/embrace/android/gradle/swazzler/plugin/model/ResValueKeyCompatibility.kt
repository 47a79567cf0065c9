/*
 * Data-class implementation of ResValue.Key, so keys compare by type and name.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.api.variant.ResValue

data class ResValueKeyCompatibility(override val type: String, override val name: String) : ResValue.Key
