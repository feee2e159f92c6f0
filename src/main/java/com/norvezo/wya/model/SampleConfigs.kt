package com.norvezo.wya.model

/**
 * The app's sample settings, read from assets/sample_config.json; nothing reads a field of it yet.
 */
class SampleConfigs
