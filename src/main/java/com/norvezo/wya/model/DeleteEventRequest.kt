/*
 * Request body that names the event to delete by its id.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class DeleteEventRequest(@SerializedName("eventId") val eventId: String?)
