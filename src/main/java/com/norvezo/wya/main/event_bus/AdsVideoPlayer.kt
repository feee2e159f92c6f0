/*
 * Declares three video states; the constructor value is not kept as a property.
 */
package com.norvezo.wya.main.event_bus

class AdsVideoPlayer {

    enum class VideoState(value: Int) {
        START(1), PAUSE(2), STOP(3)
    }

}
