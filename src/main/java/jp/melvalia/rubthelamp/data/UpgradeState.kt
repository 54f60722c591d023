/*
 * Names the stages and error state an upgrade can be in.
 */
package jp.melvalia.rubthelamp.data

enum class UpgradeState {
    NONE,
    DATA_TRANSFER,
    VALIDATION,
    TRANSFER_COMPLETE,
    IN_PROGRESS,
    COMMIT,
    ERROR
}
