package com.norvezo.wya.model

/**
 * Named by the Contacts contract; no caller reads or sets a field of it.
 */
class ContactsModel
