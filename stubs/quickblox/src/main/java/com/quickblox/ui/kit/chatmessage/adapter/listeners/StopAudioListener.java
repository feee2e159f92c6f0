// Stands in for the QuickBlox UI kit: told when audio playback stops.
package com.quickblox.ui.kit.chatmessage.adapter.listeners;

public interface StopAudioListener {
    void onStop();
}
