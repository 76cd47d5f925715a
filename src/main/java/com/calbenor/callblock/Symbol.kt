/*
 * Defines a fixed set of icons, each stored as an SVG path string plus a flag marking it as an
 * outline icon. Other code looks an icon up by its enum constant, as Tab does, and reads data and
 * outline from it. Adding an icon means adding one constant, with no other registration.
 */
package com.calbenor.callblock

// ── Iconos como datos de trazado SVG ──
enum class Symbol(val data: String, val outline: Boolean = false) {
  HOME("M12 3l9 8h-3v9h-4v-6H10v6H6v-9H3l9-8Z"),
  POWER("M13 2h-2v10h2V2Zm4.7 2.3-1.4 1.4c2.1 2 3.2 4 3.2 6.3a7.5 7.5 0 1 1-15 0c0-2.3 1.1-4.3 3.2-6.3L6.3 4.3A9.5 9.5 0 1 0 21.5 12c0-3-1.4-5.7-3.8-7.7Z"),
  /**
   * SILENT is the first outline entry. Fifteen of the twenty-two constants pass true.
   */
  SILENT("M3 10v4h4l5 5V5L7 10H3Zm13.6-3.4 5 5m0-5-5 5", true),
  GEAR("M19.43 12.98c.04-.32.07-.64.07-.98s-.03-.66-.08-.98l2.11-1.65-2-3.46-2.49 1a7.43 7.43 0 0 0-1.69-.98L15 3.5h-6l-.35 2.43c-.61.24-1.17.57-1.69.98l-2.49-1-2 3.46 2.11 1.65a6.52 6.52 0 0 0 0 1.96l-2.11 1.65 2 3.46 2.49-1c.52.41 1.08.74 1.69.98L9 20.5h6l.35-2.43c.61-.24 1.17-.57 1.69-.98l2.49 1 2-3.46-2.1-1.65ZM12 15.5a3.5 3.5 0 1 1 0-7 3.5 3.5 0 0 1 0 7Z"),
  FILTER("M4 6h16M8 12h8m-5 6h2", true),
  PALETTE("M12 3a9 9 0 0 0 0 18h1a2 2 0 0 0 1.4-3.4 1.4 1.4 0 0 1 1-2.4H18a3 3 0 0 0 3-3A9 9 0 0 0 12 3Zm-4 7h.01m3-3h.01m4 1h.01m2.5 3h.01", true),
  SYSTEM("M3 5h18v12H3zm5 15h8m-4-3v3", true),
  SUN("M16 12a4 4 0 1 1-8 0 4 4 0 0 1 8 0Zm-4-10v2m0 16v2M2 12h2m16 0h2M5 5l1.4 1.4m11.2 11.2L19 19M5 19l1.4-1.4M17.6 6.4 19 5", true),
  MOON("M20.6 15.2A8.5 8.5 0 0 1 8.8 3.4a8.8 8.8 0 1 0 11.8 11.8Z", true),
  OLED("M19 16a8 8 0 0 1-11-11 8.3 8.3 0 1 0 11 11Zm-2-12v6m-3-3h6", true),
  INFO("M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0Zm-9 5v-5m0-4h.01", true),
  PHONE("M7 3H4v3c0 7.7 6.3 14 14 14h3v-4l-5-2-2 2c-2.8-1.2-4.8-3.2-6-6l2-2-2-5Z", true),
  CONTACTS("M16 7a4 4 0 1 1-8 0 4 4 0 0 1 8 0ZM4 21v-2a5 5 0 0 1 5-5h6a5 5 0 0 1 5 5v2Z", true),
  BELL("M18 8a6 6 0 0 0-12 0c0 6-3 7-3 9h18c0-2-3-3-3-9ZM10 21h4", true),
  MESSAGE("M3 4h18v13H8l-5 4Zm4 5h10M7 13h6", true),
  /**
   * ALLOW, BLOCK, HISTORY, STATS, HOME, POWER and GEAR keep the default outline value of false.
   */
  ALLOW("M12 2 4 5v6.1c0 5 3.4 9.4 8 10.9 4.6-1.5 8-5.9 8-10.9V5l-8-3Zm-1.2 13.6-4-4 1.4-1.4 2.6 2.6 5.6-5.6 1.4 1.4-7 7Z"),
  BLOCK("M12 2a10 10 0 1 0 10 10A10 10 0 0 0 12 2Zm-5.2 5.2 10 10a7.7 7.7 0 0 1-10-10Zm10 8.6-8.6-8.6a7.7 7.7 0 0 1 8.6 8.6Z"),
  HISTORY("M13 3a9 9 0 1 0 8.9 9.7h-2.1A7 7 0 1 1 13 5v4.3l5.6-5.6L13 3Zm-1 4h1.5v5.8l4.8 2.9-.8 1.3-5.5-3.3V7Z"),
  STATS("M4 20V10h3v10H4Zm6.5 0V4h3v16h-3ZM17 20v-7h3v7h-3Z"),
  CLOSE("M6 6l12 12M18 6 6 18", true),
  BACK("M19 12H5m7-7-7 7 7 7", true),
  FORWARD("m9 5 7 7-7 7", true),
}
