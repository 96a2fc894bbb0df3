package app.calendar

/** Colour variants of the calendars' colours. */
class ColorPalette
