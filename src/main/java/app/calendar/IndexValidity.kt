package app.calendar

/** Which ends of an event fall on shown week days. */
sealed class IndexValidity

class InvalidIndex : IndexValidity()

class StartIndexInvalid : IndexValidity()

class EndIndexInvalid : IndexValidity()

class ValidIndex : IndexValidity()
