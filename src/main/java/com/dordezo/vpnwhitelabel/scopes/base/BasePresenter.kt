/*
 * Base contract for presenters: it exposes a settable view of type T.
 */
package com.dordezo.vpnwhitelabel.scopes.base

interface BasePresenter<T> {
    var view: T
}
