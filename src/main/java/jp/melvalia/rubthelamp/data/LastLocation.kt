package jp.melvalia.rubthelamp.data

/**
 * Where the earphones were when they were last disconnected; DataStore keeps it as JSON.
 */
data class LastLocation(val latitude: Double, val longitude: Double)
