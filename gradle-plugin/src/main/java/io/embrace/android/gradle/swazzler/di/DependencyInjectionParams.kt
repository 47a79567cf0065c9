package io.embrace.android.gradle.swazzler.di

/**
 * A parameter handed to [DefaultDependencyInjectionProvider]; each type is held once.
 */
interface DependencyInjectionParams
