package com.norvezo.wya

import com.bumptech.glide.Glide
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

/**
 * Cancels the loads that Glide has not finished when a test begins, for every test class (registered in
 * META-INF/services). Robolectric empties the main looper between tests, but Glide is a static singleton
 * that lives for the whole test JVM: a load whose answer was still queued when a test ended never finished,
 * and a later load of the same picture at the same size joined that job and never answered. A cancelled job
 * leaves the engine, and its late answer is dropped. A phone never resets its main looper.
 */
class FreshGlide : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val glide = ReflectionHelpers.getStaticField<Glide?>(Glide::class.java, "glide") ?: return
        val jobs = ReflectionHelpers.getField<Map<*, *>>(ReflectionHelpers.getField(glide, "engine"), "jobs")
        jobs.values.toList().forEach { ReflectionHelpers.callInstanceMethod<Any>(it, "cancel") }
    }
}
