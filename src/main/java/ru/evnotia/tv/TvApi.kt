/*
 * Declares suspending remote calls. Every call except createPairing and redeemPairing takes a
 * token string as its first argument.
 */
package ru.evnotia.tv

interface TvApi {
  suspend fun createPairing(): Pairing
  suspend fun redeemPairing(deviceSecret: String): PairingResult
  /**
   * category defaults to null, so callers may omit it, while offset and limit choose which slice
   * of packs comes back.
   */
  suspend fun packs(token: String, section: Section, offset: Int, limit: Int, category: String? = null): PackPage
  suspend fun pack(token: String, section: Section, slug: String): Pack
  suspend fun categories(token: String, section: Section): List<String>
  suspend fun media(token: String, id: String): MediaLink
  suspend fun profile(token: String, list: ProfileList, offset: Int, limit: Int): ProfilePage
  suspend fun watch(token: String, key: String)
  suspend fun favorite(token: String, key: String): Boolean
  suspend fun setFavorite(token: String, key: String, enabled: Boolean): Boolean
  suspend fun logout(token: String)
}
