/*
 * Holds one account's email, login and password as mutable fields.
 */
package com.dordezo.vpnwhitelabel.model

class User(var email: String = "", var login: String, var password: String) {

}
