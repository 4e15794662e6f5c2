package fleet.ship

import fleet.codecache.CodeSigningChecker

import kotlinx.coroutines.Deferred

/**
 * The signing check of a ship's code cache, tied to this machine and version.
 */
internal fun shipSignedCodeCacheFn(machineId: Deferred<String>?, versionString: String) = CodeSigningChecker(machineId, versionString)
