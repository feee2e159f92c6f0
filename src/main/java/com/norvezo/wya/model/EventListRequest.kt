package com.norvezo.wya.model

/**
 * Query of event/getEvents: the page and how many events a page holds.
 */
data class EventListRequest(val page: String, val limit: String)
