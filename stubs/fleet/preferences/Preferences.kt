// Stand-in for the platform's preferences: test mode is a system property.
package fleet.preferences

fun isFleetTestMode(): Boolean = System.getProperty("fleet.test.mode").toBoolean()
