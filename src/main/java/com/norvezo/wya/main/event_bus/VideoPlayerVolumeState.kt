/*
 * Empty class with no data; instances can be told apart only by type.
 */
package com.norvezo.wya.main.event_bus

class VideoPlayerVolumeState {


}
