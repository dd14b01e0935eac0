/*
 * Stores and checks the PRO licence key in private preferences. activate stores a key only after
 * verifies passes. active re-verifies the stored copy on each call, so a key altered in storage,
 * or a build with another public key or product, reads as not active.
 */
package store.tastyplay.tiledesk

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * The PRO licence: a key from the shop is base64 of a signed JSON text, a dot, and base64 of its
 * SHA256withRSA signature. Only a key that verifies against LICENCE_PUBLIC_KEY and names PRO_PRODUCT
 * is stored, and the stored key is verified again on every call to active().
 */
class ProPurchase(context: Context) {
    private val preferences = context.getSharedPreferences("pro-licence", Context.MODE_PRIVATE)

    fun active(): Boolean = verifies(preferences.getString(KEY, null))

    fun activate(key: String): Boolean {
        // The key is trimmed both for the check and for storage, so pasted spaces or a trailing
        // newline do not make a good key fail.
        if (!verifies(key.trim())) return false
        preferences.edit().putString(KEY, key.trim()).apply()
        return true
    }

    /**
     * Every failure throws inside runCatching and yields false: a null key (the !!), a count of
     * parts other than two, bad base64, a signature that does not verify, or JSON without product.
     * A valid signature over another product also gives false.
     */
    private fun verifies(key: String?): Boolean = runCatching {
        val parts = key!!.split('.')
        require(parts.size == 2)
        val text = Base64.decode(parts[0], Base64.DEFAULT)
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.LICENCE_PUBLIC_KEY, Base64.DEFAULT)))
        val signed = Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(text)
            verify(Base64.decode(parts[1], Base64.DEFAULT))
        }
        signed && JSONObject(String(text, Charsets.UTF_8)).getString("product") == BuildConfig.PRO_PRODUCT
    }.getOrDefault(false)

    private companion object {
        const val KEY = "key"
    }
}
