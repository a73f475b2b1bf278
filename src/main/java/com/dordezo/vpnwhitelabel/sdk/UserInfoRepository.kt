/*
 * Keeps the user's login and password in Storage, with the password encrypted under a salt stored
 * next to it. saveUserCredentials writes the SALT that saveUserPass and getUserCredentials later
 * read, so it has to run first. removeUserCredentials blanks the login and password but keeps the
 * salt.
 */
package com.dordezo.vpnwhitelabel.sdk

import com.dordezo.vpnwhitelabel.model.User
import com.dordezo.vpnwhitelabel.utils.Constants
import com.dordezo.vpnwhitelabel.utils.KSAesCbcCryptoManager
import com.dordezo.vpnwhitelabel.utils.Storage

import io.reactivex.Single

class UserInfoRepository(private val storage: Storage) {
    private var user: User? = null

    /**
     * After removeUserCredentials both values are "", so this returns false.
     */
    fun userHasCredentials(): Boolean {
        return storage.getString(Constants.USER_LOGIN).isNotEmpty() && storage.getString(Constants.USER_PASS).isNotEmpty()
    }

    fun saveUserCredentials(login: String, password: String) {
        // Each full save creates a fresh salt. The password is encrypted with that new salt right
        // away, so the stored salt and ciphertext stay matched.
        val salt = KSAesCbcCryptoManager.createSalt()
        storage.putString(Constants.SALT, salt)
        val pass = KSAesCbcCryptoManager.encrypt(password, salt)

        storage.putString(Constants.USER_LOGIN, login)
        storage.putString(Constants.USER_PASS, pass)
    }

    fun saveUserPass(password: String) {
        // Reuses the salt already stored, leaving the login and salt unchanged.
        val pass = KSAesCbcCryptoManager.encrypt(password, storage.getString(Constants.SALT))
        storage.putString(Constants.USER_PASS, pass)
    }

    fun getUserCredentials(): User {
        val login = storage.getString(Constants.USER_LOGIN)

        // Decrypts with the same stored salt that encrypted the value.
        val pass = KSAesCbcCryptoManager.decrypt(storage.getString(Constants.USER_PASS), storage.getString(Constants.SALT))

        return User(login = login, password = pass)
    }

    fun getUserCredentialsAsync(): Single<User> {
       // defer runs the read and decryption at subscription time, so the caller's scheduler
       // decides the thread.
       return Single.defer { Single.just(getUserCredentials()) }
    }

    fun removeUserCredentials() {
        storage.putString(Constants.USER_LOGIN, "")
        storage.putString(Constants.USER_PASS, "")
    }
}
